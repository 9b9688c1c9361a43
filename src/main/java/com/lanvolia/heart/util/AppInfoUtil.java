/*
 * Lists installed packages through a PackageManager as ApkInfo entries, each with the app icon,
 * package name and display label, leaving out packages that isAllowedApp rejects.
 */
package com.lanvolia.heart.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanvolia.heart.model.ApkInfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoUtil {
    /**
     * Returns null, not an empty list, if any exception is thrown while querying packages, so
     * callers must check for null; packages with a null or empty name are skipped.
     */
    public static List<ApkInfo> getInstalledApps(PackageManager pManager){
        List<ApkInfo> mApkList=new ArrayList<ApkInfo>();
        try{
            List<PackageInfo> packlist =pManager.getInstalledPackages(0);
            if(packlist!=null && packlist.size() >0){
                for(int i =0; i < packlist.size(); i++) {
                    PackageInfo pak = (PackageInfo) packlist.get(i);
                    if (pak!=null && !CommonUtil.isNullOrEmpty(pak.packageName)){
                        ApplicationInfo info = pManager.getApplicationInfo(pak.packageName, 0);
                        if (info !=null){
                            String appName = String.valueOf(pManager.getApplicationLabel(info));
                            ApkInfo apkEntity=new ApkInfo();
                            apkEntity.setDrawable(pak.applicationInfo.loadIcon(pManager));
                            // The package name goes into appName and the user-visible label into
                            // appSimpleName.
                            apkEntity.setAppName(pak.packageName);
                            apkEntity.setAppSimpleName(appName);
                            Log.d("tracer", "getApkInfoList: " + appName);
                            // The icon and label are loaded and logged before this filter, so
                            // rejected packages still cost those lookups.
                            if(isAllowedApp(pak)) {
                                mApkList.add(apkEntity);
                            }
                        }
                    }
                }
            }
        }catch(Exception ec){
            ec.printStackTrace();
            return null;
        }
        return mApkList;
    }

    /**
     * Returns false if the package name occurs in the excluded package list.
     */
    private static boolean isAllowedApp(PackageInfo paramPackageInfo) {
        // The test is a substring search in one joined string, so any package name that appears
        // anywhere inside it, not only as a whole entry, is rejected.
        return !("com.facebook.katanacom.twitter.androidcom.whatsappcom.skype.rovercom.tencent.mobileqqcom.tencent.mm".contains(paramPackageInfo.packageName));
    }
}
