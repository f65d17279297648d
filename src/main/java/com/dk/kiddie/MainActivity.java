package com.dk.kiddie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.peldenix.pages.AbsLayoutPage;
import com.peldenix.pages.PageContainer;
import com.dk.bean.User;
import com.dk.adapter.MyViewPagerAdapter;
import com.dk.js.JsInterface;
import com.dk.kiddie.layout.BuyCartPage;
import com.dk.kiddie.layout.FruitPage;
import com.dk.kiddie.layout.HomePage;
import com.dk.kiddie.layout.LocalLiftPage;
import com.dk.kiddie.layout.MyExchange;
import com.dk.kiddie.layout.MyPage2;
import com.dk.kiddie.layout.TabPage2;
import com.dk.util.ConnectionUtil;
import com.dk.util.DialogUtil;
import com.dk.util.EnforceUtil;
import com.dk.view.BottomView;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: one tab container per bottom-bar tab in a ViewPager. The order follows BottomView's
 * tags: 0 home, 1 local life, 2 fruit, 3 my. The cart on the bar is not a tab.
 */
public class MainActivity extends AbsPageActivity implements JsInterface.OnBottomClickListener {
	private ViewPager mViewPager;
	private BottomView mBottomView;

	private List<PageContainer> mPageTabContainers;

	private HomePage mHomePage;
	private LocalLiftPage mLocalLiftPage;
	private FruitPage mFruitPage;
	private MyPage2 mMyPage2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.main_pager);
		mBottomView = (BottomView) findViewById(R.id.main_tab);

		// setBottomView right after each constructor: the pages use the bottom view from their
		// JS callbacks without a null check.
		mHomePage = new HomePage(this);
		mHomePage.setBottomView(mBottomView);
		mLocalLiftPage = new LocalLiftPage(this);
		mFruitPage = new FruitPage(this);
		mFruitPage.setBottomView(mBottomView);
		mMyPage2 = new MyPage2(this);
		mMyPage2.setBottomView(mBottomView);

		mHomePage.setOnBottomClickListener(this);
		mLocalLiftPage.setOnBottomClickListener(this);
		mFruitPage.setOnBottomClickListener(this);
		mMyPage2.setOnBottomClickListener(this);

		mPageTabContainers = new ArrayList<PageContainer>();
		AbsLayoutPage[] pages = new AbsLayoutPage[] { mHomePage, mLocalLiftPage, mFruitPage, mMyPage2 };
		for (AbsLayoutPage page : pages) {
			PageContainer container = newTabContainer();
			container.pushView(page, false, true);
			mPageTabContainers.add(container);
		}
		mViewPager.setAdapter(new MyViewPagerAdapter(new ArrayList<View>(mPageTabContainers)));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// AbsPageActivity resumes only the current container, so the new tab is resumed
				// here. The click then lets the bar highlight the tab, also after a swipe.
				mPageTabContainers.get(position).onResume();
				mBottomView.performClick(position);
				// The home list has no resume of its own: it reloads here, at the page it last
				// told the app (DkJs.setPage).
				if (position == 0) {
					mHomePage.reloadWebView();
				}
			}
		});

		mBottomView.setOnBottomViewChildClickListener(new BottomView.OnBottomViewChildClickListener() {
			@Override
			public boolean onClick(View v) {
				// The cart opens its page and is never selected.
				if (v.getId() == R.id.bottom_view_lay_buycart) {
					gotoBuyCart();
					return false;
				}
				// A tab other than the current one only moves the pager; onPageSelected clicks it
				// again, and then it is the current one and gets selected.
				int index = Integer.parseInt(v.getTag().toString());
				if (index != mViewPager.getCurrentItem()) {
					mViewPager.setCurrentItem(index, false);
					return false;
				}
				return true;
			}
		});

		mHomePage.setOnLoadMsgListener(new HomePage.OnLoadMsgListener() {
			@Override
			public void onLoadMsgNum(int num) {
				mMyPage2.showMsg(num);
			}
		});

		mHomePage.setOnShowRmbListListener(new HomePage.OnShowRmbListListener() {
			@Override
			public void onShowClick() {
				// Called from the page script on the JS bridge thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PageActivity.mRootPageCls = TabPage2.class;
						startActivityForResult(new Intent(MainActivity.this, PageActivity.class), R.layout.tab_page2);
					}
				});
			}
		});

		mHomePage.setTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.lay_title_btn_search) {
					mHomePage.goSearch();
				} else if (v.getId() == R.id.lay_title_img_menu) {
					User user = ConnectionUtil.getInstant(MainActivity.this).getUser();
					Intent intent = new Intent(MainActivity.this, DKActivityActivity.class);
					intent.putExtra("URL", ConnectionUtil.htmlTypeUrl(MainActivity.this, user != null ? user.passport : null));
					intent.putExtra("TITLE", "商品分类");
					startActivity(intent);
				}
			}
		});

		setCurrentItemNoAnim(0);
		if (savedInstanceState == null) {
			forwardPush(getIntent());
		}
		checkEnforce();
	}

	/**
	 * After a login the server may name a package (delpkg) that must be uninstalled; delword and
	 * upword are the words of the uninstall and update prompts.
	 */
	private void checkEnforce() {
		User user = ConnectionUtil.getInstant(this).getUser();
		if (user != null && !TextUtils.isEmpty(user.delpkg)) {
			new EnforceUtil().check(this, user.delpkg, user.delword, user.upword, user.down);
		}
	}

	/**
	 * TYPE, DATA and TITLE come from a notification through LaunchActivity. "#9" opens the message
	 * with its url and title, "#8" the exchanged gifts; "#1" and every other type stay on the home
	 * tab. Both pages read the user's passport, so nothing opens without a user.
	 */
	private void forwardPush(Intent intent) {
		String type = intent.getStringExtra("TYPE");
		if (ConnectionUtil.getInstant(this).getUser() == null) {
			return;
		}
		if ("#9".equals(type)) {
			mHomePage.forwardMsgPage(intent.getStringExtra("TITLE"), intent.getStringExtra("DATA"));
		} else if ("#8".equals(type)) {
			PageActivity.mRootPageCls = MyExchange.class;
			startActivityForResult(new Intent(this, PageActivity.class), R.id.my_exchange_line);
		}
	}

	/**
	 * The cart page reads the user's passport, so without a user the login opens instead.
	 */
	private void gotoBuyCart() {
		if (ConnectionUtil.getInstant(this).getUser() == null) {
			DialogUtil.getInstant(this).showLogin();
			return;
		}
		PageActivity.mRootPageCls = BuyCartPage.class;
		startActivityForResult(new Intent(this, PageActivity.class), TabPage2.BuyCart_Request);
	}

	/**
	 * Switches to the tab without animation and highlights it on the bar.
	 */
	public void setCurrentItemNoAnim(int index) {
		mBottomView.performClick(index);
	}

	@Override
	public void OnClick(int index, String callback) {
		setCurrentItemNoAnim(index);
		runJsInterface(index, callback);
	}

	private void runJsInterface(int index, String js) {
		switch (index) {
		case 0:
			mHomePage.runJsInterface(js);
			break;
		case 1:
			mLocalLiftPage.runJsInterface(js);
			break;
		case 2:
			mFruitPage.runJsInterface(js);
			break;
		case 3:
			mMyPage2.runJsInterface(js);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// KBaseActivity passes TAB results on everywhere but here: switch to INDEX and run
		// CALLBACK in that tab.
		if (data != null && data.getBooleanExtra("TAB", false)) {
			OnClick(Integer.parseInt(data.getStringExtra("INDEX")), data.getStringExtra("CALLBACK"));
		}
	}

	@Override
	public void onLoginSucc() {
		User user = ConnectionUtil.getInstant(this).getUser();
		mHomePage.loadWebView();
		if (user != null) {
			mHomePage.refMsgNum(user.passport);
		}
		mLocalLiftPage.load();
		mFruitPage.load();
		mMyPage2.load();
		checkEnforce();
	}

	@Override
	public PageContainer getCurrentContainer() {
		return mPageTabContainers == null ? null : mPageTabContainers.get(mViewPager.getCurrentItem());
	}

	private AbsLayoutPage getCurrentPage() {
		PageContainer container = getCurrentContainer();
		return container == null ? null : container.getTopPage();
	}

	@Override
	public JsInterface getJSInterface() {
		AbsLayoutPage page = getCurrentPage();
		return page == null ? null : page.getJSInterface();
	}

	@Override
	public WebView getWebView() {
		AbsLayoutPage page = getCurrentPage();
		return page == null ? null : page.getWeb();
	}

	@Override
	public void notifyWebViewResumed() {
		AbsLayoutPage page = getCurrentPage();
		if (page != null) {
			page.notifyPageWebViewResumed();
		}
	}
}
