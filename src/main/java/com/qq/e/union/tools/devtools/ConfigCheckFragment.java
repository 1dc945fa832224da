/*
 * Builds a collapsible panel of permission rows, each with a short name and a granted or
 * not-granted icon. Most rows come from PermissionChecker. Install permission is checked with
 * canRequestPackageInstalls on Android O and later. QUERY_ALL_PACKAGES is checked by looking for
 * it in the app's declared permission list, and that result is cached on the fragment. Every row
 * is put in a HashMap and then inflated into the panel's child group.
 */
package com.qq.e.union.tools.devtools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.union.tools.R;

import java.util.HashMap;
import java.util.Map;

public class ConfigCheckFragment extends Fragment {

    /**
     * A null value means the package manager has not been checked yet. After the first check it
     * keeps that result for the life of this fragment instance.
     */
    public Boolean queryAllPackages;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gdt_fragment_config_check, container, false);
        showPermissions(root, inflater);
        return root;
    }

    public final void showPermissions(View root, LayoutInflater inflater) {
        ((TextView) root.findViewById(R.id.header_title)).setText("权限检查");
        ImageView arrowView = root.findViewById(R.id.header_icon);
        LinearLayout childrenGroup = root.findViewById(R.id.children_group);
        arrowView.setImageResource(R.drawable.gdt_arrow_down);
        // The arrow toggles the group. A visible group is hidden and gets the up arrow, and a
        // hidden group is shown and gets the down arrow.
        arrowView.setOnClickListener(v -> {
            boolean isVisible = childrenGroup.getVisibility() == View.VISIBLE;
            childrenGroup.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            arrowView.setImageResource(isVisible ? R.drawable.gdt_arrow_up : R.drawable.gdt_arrow_down);
        });

        Map<String, Integer> permissions = new HashMap<>();
        // The key is the third dot-separated segment. For example, "android.permission.INTERNET"
        // splits into android, permission and INTERNET, so the key is "INTERNET".
        permissions.put("android.permission.INTERNET".split("\\.")[2],
                PermissionChecker.checkSelfPermission(getContext(), "android.permission.INTERNET"));
        permissions.put("android.permission.ACCESS_NETWORK_STATE".split("\\.")[2],
                PermissionChecker.checkSelfPermission(getContext(), "android.permission.ACCESS_NETWORK_STATE"));
        permissions.put("android.permission.ACCESS_WIFI_STATE".split("\\.")[2],
                PermissionChecker.checkSelfPermission(getContext(), "android.permission.ACCESS_WIFI_STATE"));
        // Starts as true, so before Android O this row always shows as granted.
        boolean installGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                installGranted = getContext().getPackageManager().canRequestPackageInstalls();
            } catch (Exception e) {
                // Any failure from the package manager counts as not granted, not as an error.
                installGranted = false;
            }
        }
        // Install permission is reduced to PERMISSION_GRANTED when allowed, and to 1 otherwise,
        // which is not the granted value.
        permissions.put("android.permission.REQUEST_INSTALL_PACKAGES".split("\\.")[2], !installGranted ? 1 : PermissionChecker.PERMISSION_GRANTED);
        permissions.put("android.permission.CHANGE_NETWORK_STATE".split("\\.")[2],
                PermissionChecker.checkSelfPermission(getContext(), "android.permission.CHANGE_NETWORK_STATE"));
        boolean granted = false;
        Context context = getContext();
        if (context != null) {
            if (queryAllPackages == null) {
                // Set to false before the lookup, so a missing package or a null permission list
                // leaves it false and does not repeat the check.
                queryAllPackages = false;
                String pkgName = context.getPackageName();
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                    String[] requestedPermissions = packageInfo.requestedPermissions;
                    if (requestedPermissions != null) {
                        for (String p : requestedPermissions) {
                            if ("android.permission.QUERY_ALL_PACKAGES".equals(p)) {
                                queryAllPackages = true;
                                break;
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            // This row shows whether the manifest requests the permission, not whether it was
            // granted at run time.
            granted = queryAllPackages;
        }
        permissions.put("QUERY_ALL_PACKAGES", granted ? PermissionChecker.PERMISSION_GRANTED : 1);
        permissions.put("android.permission.REORDER_TASKS".split("\\.")[2],
                PermissionChecker.checkSelfPermission(getContext(), "android.permission.REORDER_TASKS"));
        permissions.put("android.permission.VIBRATE".split("\\.")[2],
                PermissionChecker.checkSelfPermission(getContext(), "android.permission.VIBRATE"));
        permissions.put("android.permission.ACCESS_COARSE_LOCATION".split("\\.")[2],
                PermissionChecker.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION"));
        // HashMap iteration order is unspecified, so rows do not necessarily appear in the order
        // they were put in the map.
        for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
            // Inflating with a null parent means the item's root layout parameters are not applied
            // when it is added to the group.
            View item = inflater.inflate(R.layout.gdt_text_icon_item, null);
            TextView itemTitle = item.findViewById(R.id.item_title);
            itemTitle.setText(entry.getKey());
            ImageView itemIcon = item.findViewById(R.id.item_icon);
            // A granted value shows the selected icon. Any other value shows the unselected one.
            itemIcon.setImageResource(entry.getValue() == PermissionChecker.PERMISSION_GRANTED ? R.drawable.gdt_item_select : R.drawable.gdt_item_unselect);
            childrenGroup.addView(item);
        }
    }
}
