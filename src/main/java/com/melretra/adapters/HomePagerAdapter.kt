/*
 * Supplies a four-page pager in which each page request builds a new fragment and constructs a
 * matching presenter with that fragment as its argument. The fragment manager behind
 * FragmentPagerAdapter calls getItem when it needs a page fragment, using the position as the key.
 */
package com.melretra.adapters

import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.melretra.ui.home.HomeFragment
import com.melretra.ui.home.HomePresenter
import com.melretra.ui.library.LibraryFragment
import com.melretra.ui.library.LibraryPresenter
import com.melretra.ui.profile.ProfileFragment
import com.melretra.ui.profile.ProfilePresenter
import com.melretra.ui.search.SearchFragment
import com.melretra.ui.search.SearchPresenter

/**
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach the resumed
 * state, while the other pages stay started.
 */
class HomePagerAdapter(manager: FragmentManager): FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val mFragmentList = SparseArray<Fragment>()

    /**
     * Position 0 and any position outside 0..3 both yield a home page. Because getCount returns 4,
     * the pager only asks for 0..3.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> {HomeFragment.newInstance().apply {
            HomePresenter(this)}
        }
        1 -> { LibraryFragment.newInstance().apply {
            LibraryPresenter(this)
        }
        }
        2 -> { SearchFragment.newInstance().apply {
            SearchPresenter(this)
        }}
        3 -> { ProfileFragment.newInstance().apply {
            ProfilePresenter(this)
        }}

        else -> {HomeFragment.newInstance().apply {
            HomePresenter(this)}}
    }

    /**
     * SparseArray.put replaces any fragment already stored at the same position.
     */
    fun addFragment(fragment: Fragment, position: Int) {
        mFragmentList.put(position, fragment)
    }

    /**
     * This count must match the four explicit branches in getItem.
     */
    override fun getCount() = 4
}
