/*
 * Base for ViewPager pages that load their data only when shown: each time a page becomes visible,
 * loadCurData runs.
 */
package com.zalratec.ui;

import android.support.v4.app.Fragment;

/**
 * ViewPager中的页面：显示时才加载数据
 */
public abstract class ManageFragment extends Fragment {

	protected boolean isVisible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisibleToUser)
			loadCurData();
	}

	protected abstract void loadCurData();
}
