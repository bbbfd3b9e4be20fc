/*
 * Looks up the singleton-scoped ArticleReadingListRepository through a Hilt entry point, so
 * classes that Hilt does not inject can reach that repository from an application context.
 */
package app.readinglist

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

class ReadingListRepositoryProvider(applicationContext: Context) {


    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface ReadingListRepositoryComponent {

        fun getRepository(): ArticleReadingListRepository

    }


    val repository =
        EntryPointAccessors.fromApplication(applicationContext,
                                            ReadingListRepositoryComponent::class.java).getRepository()

}
