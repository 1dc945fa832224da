/*
 * Plain holder for one row: both fields are public and start null.
 */
package com.qq.e.union.tools.model;

/**
 * One title/content row of an info list.
 */
public class InfoItem {

    public String title;
    public String content;
}
