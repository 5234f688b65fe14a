/*
 * Each add method creates its list on first use and appends the activity. Each finish method walks
 * its list by index, calls finish on every non-null entry, then empties the list. Calling a finish
 * method before anything was added to that list makes size() throw; the catch prints the trace and
 * nothing else happens. removeActivity drops a given activity from whichever of the six lists
 * exist.
 */
package norrorel.help.customer.application;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Static registries of open activities, grouped by the flow that closes them together. Each list
 * is created on its first add and holds its activities until its finish method clears it or the
 * activity is destroyed.
 */
public class ApplicationManager {
	/**
	 * Public and static, so any code can read or replace these lists, and they live as long as the
	 * process.
	 */
	public static Stack<Activity> activities;
	public static List<Activity> imgsActivity;
	/** 注销时结束的 Activity*/
	public static List<Activity> logout;
	/** 社区功能 需要结束的 Activity*/
	public static List<Activity> community;
	public static List<Activity> was_del;
	public static List<Activity> choose_del;

	/** 已销毁的 Activity 从各列表中移除（MyApplication 在每个 Activity 销毁时调用） */
	public static void removeActivity(Activity act) {
		for (List<Activity> list : Arrays.asList(activities, imgsActivity, logout, community, was_del, choose_del)) {
			if (list != null) {
				// removeAll with a singleton drops every occurrence, so an activity added twice to
				// one list is fully removed, where remove(Object) would take only the first.
				list.removeAll(Collections.singleton(act));
			}
		}
	}

	/** 选择收货地址 需要结束的 Activity */
	public static void addChooseActivity(Activity act) {
		if (choose_del == null) {
			// Created as a Stack but used only through List methods, so entries keep the order
			// they were added.
			choose_del = new Stack<Activity>();
		}
		choose_del.add(act);
	}

	/** 社区功能 需要结束的 Activity */
	public static void addCommunityActivity(Activity act) {
		if (community == null) {
			community = new Stack<Activity>();
		}
		community.add(act);
	}

	public static void addWasActivity(Activity act) {
		if (was_del == null) {
			was_del = new Stack<Activity>();
		}
		was_del.add(act);
	}

	public static void  finishWasActivity(){
		try{
			// The size is read once before the loop; clear() afterwards drops the references so
			// finished activities are no longer held here.
			for(int i =0, size = was_del.size();i<size;i++){
				if(was_del.get(i) !=null){
					was_del.get(i).finish();
				}
			}
			was_del.clear();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/** 社区功能 需要finish的 Activity */
	public static void  finishCommunityActivity(){
		try{
			for(int i =0, size = community.size();i<size;i++){
				if(community.get(i) !=null){
					community.get(i).finish();
				}
			}
			community.clear();

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/** 选择收货地址  需要finish的 Activity */
	public static void  finishChooseActivity(){
		try{
			for(int i =0, size = choose_del.size();i<size;i++){
				if(choose_del.get(i) !=null){
					choose_del.get(i).finish();
				}
			}
			choose_del.clear();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	public static void addActivity(Activity act) {
		if (activities == null) {
			activities = new Stack<Activity>();
		}

		activities.add(act);
	}

	public static void addImgActivity(Activity act) {
		if (imgsActivity == null) {
			imgsActivity = new ArrayList<Activity>();
		}
		imgsActivity.add(act);
	}

	public static void addLogoutActivity(Activity act) {
		if (logout == null) {
			logout = new ArrayList<Activity>();
		}
		logout.add(act);
	}

	public static void finishLogoutActivity() {
		try{
			for(int i =0, size = logout.size();i<size;i++){
				if(logout.get(i) !=null){
					logout.get(i).finish();
				}
			}
			logout.clear();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void finishAllActivity() {
		try{
			for(int i =0, size = activities.size();i<size;i++){
				if(activities.get(i) !=null){
					activities.get(i).finish();
				}
			}
			activities.clear();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void finshImgActivity(){
		try{
			for(int i =0, size = imgsActivity.size();i<size;i++){
				if(imgsActivity.get(i) !=null){
					imgsActivity.get(i).finish();
				}
			}
			imgsActivity.clear();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public static void AppExit() {
		try {
			// Only the general stack is finished; the logout, community, image and address lists
			// keep their entries.
			finishAllActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
