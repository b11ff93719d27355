/*
 * Sorts lists of AppInfo in place by one of three keys, with each public method passing a shared
 * static comparator to Collections.sort.
 */
package com.rallator.util;

import com.rallator.bean.AppInfo;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 排序
 */
public class ShortcutViewSortUtil {

    /**
     * Labels are ordered by a Collator for the default locale, taken when the class loads, so
     * accents and case follow locale rules rather than raw char codes.
     */
    public static  void sortByAppName(List<AppInfo> list) {
        Collections.sort(list,mComparatorByAppName);
    }

    public static void sortByPkgName(List<AppInfo> list) {
        Collections.sort(list,mComparatorByPkgName);
    }

    /**
     * Collections.sort is stable, so calling sortByAppName first and then this method keeps apps
     * of equal icon color in name order.
     */
    public static void sortByIconColor(List<AppInfo> list){
        Collections.sort(list,mComparatorByIconColor);
    }

    private static final Comparator<AppInfo> mComparatorByAppName = new Comparator<AppInfo>() {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return mCollator.compare(lhs.label, rhs.label);
        }
    };

    /**
     * Package names also go through a locale Collator rather than String.compareTo.
     */
    private static final Comparator<AppInfo> mComparatorByPkgName = new Comparator<AppInfo>() {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return mCollator.compare(lhs.packageName, rhs.packageName);
        }
    };

    private static final Comparator<AppInfo> mComparatorByIconColor = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            // Ascending by iconColor, compared without overflow: 3 sorts before 5.
            return Integer.compare(lhs.iconColor, rhs.iconColor);
        }
    };

}
