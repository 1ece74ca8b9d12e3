/*
 * Hosts the four debugger pages in a swipeable ViewPager2 with labeled tabs. The pager adapter
 * creates a fresh fragment for each position, the mediator labels each tab from the same index
 * order, and switchToTab lets code move the pager by index.
 */
package com.zalvarix.dsnana.debugger

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.zalvarix.dsnana.databinding.ActivityDebuggerBinding

class DebuggerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDebuggerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebuggerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The toolbar's navigation button closes the whole debugger screen.
        binding.debugToolbar.setNavigationOnClickListener { finish() }

        binding.debugPager.adapter = DebugPagerAdapter(this)
        binding.debugPager.isUserInputEnabled = true

        // The order of these labels must match the order in createFragment, because both are
        // looked up by the same position.
        val tabs = listOf("Memory", "Search", "Watch", "Breakpoints")
        TabLayoutMediator(binding.debugTabs, binding.debugPager) { tab, pos ->
            tab.text = tabs[pos]
        }.attach()
    }

    fun switchToTab(index: Int) {
        binding.debugPager.currentItem = index
    }

    private class DebugPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * This count must equal the number of labels in tabs, or the tab lookup will go out of
         * range.
         */
        override fun getItemCount() = 4
        /**
         * Any position outside 0 to 3 falls back to the memory page.
         */
        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> MemoryFragment()
            1 -> SearchFragment()
            2 -> WatchFragment()
            3 -> BreakpointsFragment()
            else -> MemoryFragment()
        }
    }
}
