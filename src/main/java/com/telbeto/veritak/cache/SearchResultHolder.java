/*
 * One static FormData list, null until assigned, shared across the process.
 */
package com.telbeto.veritak.cache;

import com.telbeto.veritak.models.FormData;

import java.util.ArrayList;

public class SearchResultHolder {
    public static ArrayList<FormData> items;
}
