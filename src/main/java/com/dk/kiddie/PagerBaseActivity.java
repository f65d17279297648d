/*
 * Base for activities that show a single page in a ViewPager. Every setContentView call runs init,
 * which takes the subclass's ViewPager, wraps getPage() in one new page container and installs an
 * adapter over the container list. getCurrentContainer returns the container at the pager's
 * current item, or null before any content view has been set.
 */
package com.dk.kiddie;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.peldenix.pages.PageContainer;
import com.dk.kiddie.layout.AbsTitlePage;

import java.util.ArrayList;
import java.util.List;

public abstract class PagerBaseActivity extends AbsPageActivity {
	private PagesAdapter mPagerAdapter;
	private ViewPager mViewPager;
	
	private List<PageContainer> mPageTabContainers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void setContentView(int layoutResID) {
		// init needs the pager from the inflated layout, so it runs after super.setContentView;
		// each further call rebuilds the containers and the adapter.
		super.setContentView(layoutResID);
		init();
	}
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		init();
	}
	public void init() {
		mViewPager = getViewPager();
		// create Pages for tab
		mPageTabContainers = new ArrayList<PageContainer>();
		PageContainer contTab1 = newTabContainer();
		mPageTabContainers.add(contTab1);
		// Only one container is added, so getCount returns 1 and the current item is always index
		// 0.
		contTab1.pushView(getPage(), false, true);
		mPagerAdapter = new PagesAdapter();
		mViewPager.setAdapter(mPagerAdapter);
	}
	
	@Override
	public PageContainer getCurrentContainer() {
		// Null until init has run, since the list is created there.
		return mPageTabContainers == null ? null : mPageTabContainers.get(mViewPager.getCurrentItem());
	}
	@Override
	public void setListener() {
	}
	
	class PagesAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPageTabContainers.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The container view itself is returned as the page key, which is what the identity
			// check in isViewFromObject expects.
			container.addView(mPageTabContainers.get(position));
			return mPageTabContainers.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mPageTabContainers.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	public abstract AbsTitlePage getPage();
	public abstract ViewPager getViewPager();
	
	@Override
	public void notifyWebViewResumed() {
		if (getPage() != null) {
			getPage().notifyPageWebViewResumed();
		}	
	}
	

}
