package com.bradanor.mobilemet.views;

import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;

/** The RSSARTICLES_DISPLAY page on tablets: the same article pages as on phones. */
public class RSSArticleView extends TabletArticlesViewPager {
}
