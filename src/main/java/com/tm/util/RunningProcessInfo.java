/*
 * Extends the platform RunningAppProcessInfo so process records from four sources share one type,
 * each tagged with its SourceType. The sources are running app processes, running services,
 * process stats and per-package traffic. Only the app-process constructor copies a real
 * importance; the others set importance to -1 and fill pid, package list, process name and uid
 * from what their source offers. mapImportance converts platform importance values to the app's
 * own codes. The Parcelable CREATOR rebuilds instances through the inherited readFromParcel.
 */
package com.tm.util;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.tm.usage.apps.AppInfoCollector;

import java.util.List;

public class RunningProcessInfo extends ActivityManager.RunningAppProcessInfo {

	public enum SourceType {
		RUNNING_APP_PROC_INFO,
		RUNNING_SERVICE_INFO,
		PROCESS_STATS,
		SIG_TRAFFIC
	}
	
	private SourceType sourceType;
	
	public RunningProcessInfo (ActivityManager.RunningAppProcessInfo rawProcInfo) {
		
		this.sourceType = SourceType.RUNNING_APP_PROC_INFO;
		
		this.importance = rawProcInfo.importance;
		this.importanceReasonCode = rawProcInfo.importanceReasonCode;
		this.importanceReasonComponent = rawProcInfo.importanceReasonComponent;
		this.lru = rawProcInfo.lru;
		this.pid = rawProcInfo.pid;
		// The package array is shared with the raw object, not copied.
		this.pkgList = rawProcInfo.pkgList;
		this.processName = rawProcInfo.processName;
		this.uid = rawProcInfo.uid;
	}
	
	public RunningProcessInfo (ActivityManager.RunningServiceInfo rawServInfo) {
		
		this.sourceType = SourceType.RUNNING_SERVICE_INFO;
		this.importance = -1;
		
		this.pid = rawServInfo.pid;
		// A service record names only its process, which serves as both the single package entry
		// and the process name.
		this.pkgList = new String[] {rawServInfo.process};
		this.processName = rawServInfo.process;
		this.uid = rawServInfo.uid;
	}
	
	public RunningProcessInfo (int pid, String pkgName, List<AppInfoCollector.PackageDetails> currentPackages) {
		
		this.sourceType = SourceType.PROCESS_STATS;
		this.importance = -1;
		
		this.pid = pid;
		this.pkgList = new String[] {pkgName};
		this.processName = pkgName;
		// The first package whose name matches supplies the uid; with no match, uid is not
		// assigned here.
		for (AppInfoCollector.PackageDetails pckg : currentPackages) {
			if (pckg.packageName.equals(pkgName)) {
				this.uid = pckg.uid;
				break;
			}
		}
	}
	
	public RunningProcessInfo (String pkgName, int uid) {
		
		this.sourceType = SourceType.SIG_TRAFFIC;
		this.importance = -1;
		
		// Traffic-only records have no process id, so pid is -1.
		this.pid = -1;
		this.pkgList = new String[] {pkgName};
		this.processName = pkgName;
		this.uid = uid;
	}
	
	/**
	 * Maps an Android process importance value to the app's own importance code, -1 if unknown.
	 */
	public static int mapImportance(int androidProcImportance) {
		
		// Only the listed values are mapped: for example, 200 maps to 6 and 400 maps to 1, while
		// any other value, such as 125, gives -1.
		switch (androidProcImportance) {
			case 100:
				return 3;
			case 130:
				return 4;
			case 200:
				return 6;
			case 300:
				return 5;
			case 400:
				return 1;
			case 500:
				return 2;
			default:
				return -1;
		}
	}
	
	private RunningProcessInfo(Parcel in) {
        // Only inherited fields come from the parcel, so sourceType stays null in rebuilt
        // instances.
        readFromParcel(in);
    }
	
	/**
	 * Implementation of the CREATOR interface
	 */
	public static final Parcelable.Creator<RunningProcessInfo> CREATOR = new Parcelable.Creator<RunningProcessInfo>()
	{
		// parseParcel and newArrayOf are plain helpers behind createFromParcel and newArray, the
		// two methods the platform calls.
		public RunningProcessInfo parseParcel(Parcel in)
		{
			return new RunningProcessInfo(in);
		}

		public RunningProcessInfo[] newArrayOf(int size)
		{
			return new RunningProcessInfo[size];
		}

		@Override
		public RunningProcessInfo[] newArray(int size)
		{
			return newArrayOf(size);
		}

		@Override
		public RunningProcessInfo createFromParcel(Parcel source)
		{
			return parseParcel(source);
		}
	};
}
