/*
 * Builds a two-tab ranking screen on a ViewPager. Each page is a
 * BookCityRankingAuthorSubitemClassify that loads its list from getUserRankingList.action. The two
 * pages differ only in the statType and log values in their arguments. onCreateView inflates the
 * layout, wires the back button and tab labels in initLayout, and then creates and attaches both
 * pages in InitViewPager. Tapping a label moves the pager, page selection recolors the labels, and
 * the back button pops this fragment.
 */
package com.zalratec.bookcity.bookcitybook.bookcitybookranking.bookcitybookrankingauthorclassify;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.documentreader.R;
import com.zalratec.documentreader.ReaderFragmentPagerAdapter;

import java.util.ArrayList;

public class BookCityRankingAuthorClassify extends Fragment {
    /**
     * Assigned in InitViewPager after initLayout has attached the tab listeners that use it; both
     * run inside onCreateView, so it is set before any click arrives.
     */
    private ViewPager mBookCityAuthorRankingPager = null;
    private ArrayList<Fragment> fragmentsList = null;
    private TextView tvTabBookCityAuthorToatlRanking = null;
    private TextView tvTabBookCityAuthorMonthRanking = null;
    private BookCityRankingAuthorSubitemClassify mBookCityAuthorToatlRanking = null;
    private BookCityRankingAuthorSubitemClassify mBookCityAuthorMonthRanking = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initLayout runs first so the tab label fields are set before the page change listener
        // that recolors them is attached.
        View view = inflater.inflate(R.layout.bookcityrankingclassify, null);
        initLayout(view);
        InitViewPager(view);
        return view;
    }

    // 初始化布局控件
    private void initLayout(View view) {
        ImageView ivBcack = (ImageView) view.findViewById(R.id.BookCityrankingclassifyback);
        ivBcack.setOnClickListener(listener);

        tvTabBookCityAuthorToatlRanking = (TextView) view.findViewById(R.id.btn_bookcitytoatlrankingtab);
        tvTabBookCityAuthorMonthRanking = (TextView) view.findViewById(R.id.btn_bookcitymonthrankingtab);

        // Indices 0 and 1 match the order in which the pages are added to fragmentsList, so each
        // label jumps to its own page.
        tvTabBookCityAuthorToatlRanking.setOnClickListener(new MyOnClickListener(0));
        tvTabBookCityAuthorMonthRanking.setOnClickListener(new MyOnClickListener(1));

        TextView  tvTip = (TextView)view.findViewById(R.id.BookCityrankingclassifytip);
        tvTip.setText("读者排行榜");
    }
    private void InitViewPager(View view) {
        mBookCityAuthorRankingPager = (ViewPager) view.findViewById(R.id.vbookcityrankingbookPager);
        fragmentsList = new ArrayList<Fragment>();
        mBookCityAuthorToatlRanking = new BookCityRankingAuthorSubitemClassify();
        // addParams is called on the fresh fragment before it is attached, while statType goes
        // through the arguments Bundle and is read only later in the subitem's onCreateView.
        mBookCityAuthorToatlRanking.addParams("type",1);
        Bundle bundleToatl = new Bundle();
        // Both pages share requestPage and requestheader and differ only in statType ("2" here,
        // "1" below) and in the log tag.
        bundleToatl.putString("statType","2");
        bundleToatl.putString("requestPage","file:///android_asset/pages/booklist.html");
        bundleToatl.putString("requestheader","getUserRankingList.action");
        bundleToatl.putString("log","BookCityAuthorToatlRanking");
        mBookCityAuthorToatlRanking.setArguments(bundleToatl);

        mBookCityAuthorMonthRanking = new BookCityRankingAuthorSubitemClassify();
        mBookCityAuthorMonthRanking .addParams("type",1);
        Bundle bundleMonth=new Bundle();
        bundleMonth.putString("statType","1");
        bundleMonth.putString("requestPage","file:///android_asset/pages/booklist.html");
        bundleMonth.putString("requestheader","getUserRankingList.action");
        bundleMonth.putString("log","BookCityAuthorMonthRanking");
        mBookCityAuthorMonthRanking.setArguments(bundleMonth);


        fragmentsList.add(mBookCityAuthorToatlRanking);
        fragmentsList.add(mBookCityAuthorMonthRanking);
        // getChildFragmentManager nests the pages under this fragment, so their lifecycle follows
        // this fragment rather than the activity.
        mBookCityAuthorRankingPager.setAdapter(new ReaderFragmentPagerAdapter(getChildFragmentManager(), fragmentsList));
        mBookCityAuthorRankingPager.setOnPageChangeListener(new MyOnPageChangeListener());
        mBookCityAuthorRankingPager.setCurrentItem(0);
    }


    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.BookCityrankingclassifyback: {
                    // Pops the top entry of the manager that holds this fragment, returning to the
                    // screen shown before it.
                    getFragmentManager().popBackStack();
                    break;
                }

            }
        }
    };
    // 点击item监听
    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            // Only moves the pager; the resulting page selection is what recolors the labels.
            mBookCityAuthorRankingPager.setCurrentItem(index);
        }
    }

    // 页卡切换
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageSelected(int position) {
            // With two pages, only positions 0 and 1 arise. The selected label gets #DCDCDC and
            // the other gets #EEEEE0.
            switch (position) {
                case 0:
                    tvTabBookCityAuthorToatlRanking.setBackgroundColor(Color.parseColor("#DCDCDC"));
                    tvTabBookCityAuthorMonthRanking.setBackgroundColor(Color.parseColor("#EEEEE0"));
                    break;
                case 1:
                    tvTabBookCityAuthorToatlRanking.setBackgroundColor(Color.parseColor("#EEEEE0"));
                    tvTabBookCityAuthorMonthRanking.setBackgroundColor(Color.parseColor("#DCDCDC"));
                    break;
            }
        }
    }
}
