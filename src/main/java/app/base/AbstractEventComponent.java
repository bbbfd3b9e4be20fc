/*
 * Abstract class with no body that bundles twelve interfaces into one type. One of them is
 * ApplicationInjector, the interface that JpBaseApplication.initialize casts its component to
 * before calling inject on the application.
 */
package app.base;

import app.analytics.ArticleRepositoryHolder;
import app.analytics.DeviceInformationLocator;
import app.analytics.d1_2;

import app.readinglist.ReadingListRepositoryProvider;

import nh.PlaybackRepository;

import og.BookmarkStoreFactory;

public abstract class AbstractEventComponent
        implements uf.a_2.a_3,
        yf.b_2.b_3,
        yf.h_2.a_2,
        ag.a_2,
        ApplicationInjector,
        BookmarkStoreFactory.a_2,
        ReadingListRepositoryProvider.a_2,
        zg.b_2.a_2,
        PlaybackRepository.a_3,
        ArticleRepositoryHolder.RepositoryProvider,
        DeviceInformationLocator.DeviceInformationEntryPoint,
        d1_2.a_2{
}
