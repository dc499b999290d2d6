/*
 * Carries one bottom-menu entry between activities as a Parcelable.
 */
package com.star.zhenhuisuan.user.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 底部操作菜单（ActionSheet2Activity）的一项。Id 为点击后返回的 "selected"。
 */
public class ActionItem implements Parcelable {
	public int Id = 0;
	public String title = "";
	public int icon = 0;

	public ActionItem(int Id, String title, int icon) {
		this.Id = Id;
		this.title = title;
		this.icon = icon;
	}

	/**
	 * Reads Id, title and icon in exactly the order writeToParcel writes them. Changing the order
	 * on only one side would misread the parcel.
	 */
	private ActionItem(Parcel in) {
		Id = in.readInt();
		title = in.readString();
		icon = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(title);
		dest.writeInt(icon);
	}

	public static final Parcelable.Creator<ActionItem> CREATOR = new Parcelable.Creator<ActionItem>() {
		@Override
		public ActionItem createFromParcel(Parcel in) {
			return new ActionItem(in);
		}

		@Override
		public ActionItem[] newArray(int size) {
			return new ActionItem[size];
		}
	};
}
