/*
 * Serves a fixed list of fragments to a pager, one page per entry, in list order.
 */
package com.alvofen.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class TabsPagerAdapter(fm: FragmentManager, private val fragments: List<Fragment> ) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {

        // position must lie in 0 until fragments.size, or the lookup throws.
        return fragments.get(position);
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
