package com.star.zhenhuisuan.user.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.star.zhenhuisuan.user.common.BaseFragment;

/**
 * One page of ShopMainActivity's kind pager. The shop list itself lives in the activity, so the
 * page only carries its position and shop kind and shows an empty view.
 */
public class BlankFragment extends BaseFragment {

	public static final String ARG_POSITION = "position";
	public static final String ARG_SHOP_KIND = "shopKind";

	int position;
	String shopKind;

	/**
	 * 生成fragment实例
	 * @return  fragment实体
	 */
	public static BlankFragment newInstance(int position, String shopKind) {
		BlankFragment f = new BlankFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putString(ARG_SHOP_KIND, shopKind);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			position = getArguments().getInt(ARG_POSITION);
			shopKind = getArguments().getString(ARG_SHOP_KIND);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return fl;
	}
}
