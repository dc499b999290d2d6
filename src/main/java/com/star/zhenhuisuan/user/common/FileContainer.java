/*
 * Keeps image-picker state in static fields shared by every caller: the scanned files and folders,
 * the current folder id, and a count of selected images capped by MAX_SEL_COUNT. getMyDirId maps a
 * folder path to its MyDir id while counting files into that folder. The file methods set or
 * gather selection flags across m_allFiles. MyFile can be passed between screens as a Parcelable.
 */
package com.star.zhenhuisuan.user.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Vector;

public class FileContainer {
	
	public static final int MAX_SEL_COUNT = 4;
	
	public static Vector<MyFile> m_allFiles = new Vector<MyFile>();
	public static Vector<MyDir> m_allDirs = new Vector<MyDir>();
	public static int m_curDirId = -1;
	/**
	 * Nothing here updates this count; getSelectedCount counts isSelected flags instead.
	 */
	public static int m_cSelImages = 0;
	/**
	 * With MAX_SEL_COUNT 4 and 1 image counted, 3 remain; the result goes negative if the count is
	 * above 4.
	 */
	public static int getRemainCount() {
		return MAX_SEL_COUNT - m_cSelImages;
	}
	
	/**
	 * Returns the id of the directory in dirs whose path matches, or -1. It also increments that
	 * directory's count, so each call counts one file.
	 */
	public static int getMyDirId(Vector<MyDir> dirs, String dirPath){
		int nResult = -1;
		int nDirCnt = dirs.size();
		for (int k = 0; k < nDirCnt; k++) {
			MyDir _myDir = dirs.elementAt(k);
			if (_myDir.getPath().equals(dirPath)) {
				nResult = _myDir.getId();
				_myDir.setCount(_myDir.getCount() + 1);
				break;
			}
		}
		return nResult;
	}
	
	public static void changeSelectedFile(int fileId, boolean isSelected){
		if(m_allFiles != null){
			// Every file with the given id is changed, so files with duplicate ids all change
			// together.
			for (MyFile file : m_allFiles){
				if(file.getId() == fileId){
					file.setSelected(isSelected);
				}
			}
		}
	}
	
	public static ArrayList<String> getSelectedFilePaths(){
		// Returns null when there are no files, but an empty list when files exist and none is
		// selected.
		if(m_allFiles == null || m_allFiles.size() == 0)
			return null;
		
		ArrayList<String> arrPaths = new ArrayList<String>();

		for (MyFile file : m_allFiles){
			if(file.isSelected()){
				arrPaths.add(file.getPath());
			}
		}
		
		return arrPaths;
	}
	
	public static int getSelectedCount(){
		if(m_allFiles == null)
			return 0;
		
		int count = 0;
		for (MyFile file : m_allFiles){
			if(file.isSelected()){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * One scanned folder; getMyDirId raises count once per matching file.
	 */
	public static class MyDir {
		int id = 0;
		String name = "";
		int count = 0;
		String mainPath = "";
		String path = "";
		int mainId = 0;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getMainId() {
			return mainId;
		}

		public void setMainId(int mainId) {
			this.mainId = mainId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public String getMainPath() {
			return mainPath;
		}

		public void setMainPath(String mainPath) {
			this.mainPath = mainPath;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}

	public static class MyFile implements Parcelable {
		boolean isSelected = false;
		int id = 0;
		long size = 0;

		String dirName = "";
		String path = "";
		String name = "";
		int dirId = 0;

		public MyFile() {
			isSelected = false;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDirName() {
			return dirName;
		}

		/**
		 * Stores fullPath as path even when it returns false. "/sdcard/DCIM/a.jpg" splits into "",
		 * "sdcard", "DCIM", "a.jpg", giving name a.jpg and dirName DCIM. "a.jpg" alone gives one
		 * part and returns false, leaving name and dirName unchanged. null throws inside the try
		 * and also returns false.
		 */
		public boolean setDirName(String fullPath) {
			boolean bResult = false;
			try {
				this.path = fullPath;
				String[] subs = fullPath.split("\\/");
				if (subs.length < 2) {
					bResult = false;
				} else {
					this.name = subs[subs.length - 1];
					this.dirName = subs[subs.length - 2];
					bResult = true;
				}
			} catch (Exception e) {
				bResult = false;
			}
			return bResult;
		}

		public int getDirId() {
			return dirId;
		}

		public void setDirId(int dirId) {
			this.dirId = dirId;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int arg1) {
			// The write order must match the read order in CREATOR, field by field; isSelected
			// travels as 1 or 0.
			dest.writeInt(id);
			dest.writeLong(size);
			dest.writeString(dirName);
			dest.writeString(name);
			dest.writeString(path);
			dest.writeInt(dirId);
			dest.writeInt(isSelected ? 1 : 0);
		}

		public static final Parcelable.Creator<MyFile> CREATOR = new Creator<MyFile>() {
			@Override
			public MyFile createFromParcel(Parcel in) {
				MyFile info = new MyFile();
				info.id = in.readInt();
				info.size = in.readLong();
				info.dirName = in.readString();
				info.name = in.readString();
				info.path = in.readString();
				info.dirId = in.readInt();
				info.isSelected = (in.readInt() == 1);
				return info;
			}

			@Override
			public MyFile[] newArray(int size) {
				return new MyFile[size];
			}
		};
	}

}
