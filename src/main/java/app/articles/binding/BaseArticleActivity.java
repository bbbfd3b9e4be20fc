/*
 * Creates the dependency-injection component for the article list screen lazily and injects the
 * activity once, when a context becomes available. The constructor registers a context listener
 * that calls injectActivity, which reaches the generated component through getComponentHolder and
 * hands it the activity. onCreate then links the holder's ComponentManager to view-model creation
 * extras, and onDestroy clears that manager.
 */
package app.articles.binding;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.x0_2;

import app.base.BaseActivity;
import app.components.ComponentHolder;
import app.components.ComponentManager;
import app.contextaware.OnContextAvailableListener;
import app.di.ComponentAccessor;
import app.di.GeneratedComponentOwner;
import app.viewmodel.ViewModelFactoryWrapper;
import dk.jp.android.features.articleList.ArticleListActivity;

public abstract class BaseArticleActivity extends BaseActivity implements GeneratedComponentOwner {

    public ComponentManager componentManager;

    public volatile ComponentHolder componentHolder;

    /**
     * Guards the one-time creation of componentHolder in getComponentHolder.
     */
    public final Object lock = new Object();

    /**
     * Set before the inject call, so repeated context callbacks inject only once.
     */
    public boolean injected = false;

    public BaseArticleActivity() {
        setupInjection();
    }

    public final void setupInjection() {
        addOnContextAvailableListener(
                new OnContextAvailableListener() {
                    @Override
                    public void onContextAvailable(Context context) {
                        BaseArticleActivity.this.injectActivity();
                    }
                });
    }

    public final ComponentHolder getComponentHolder() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built holder, and the second check inside the lock stops two threads from each creating
        // one.
        if (componentHolder == null) {
            synchronized (lock) {
                if (componentHolder == null) {
                    componentHolder = this.createComponentHolder();
                }
            }
        }
        return componentHolder;
    }

    public ComponentHolder createComponentHolder() {
        return new ComponentHolder(this);
    }

    public final void injectIfNeeded() {
        Application application = getApplication();
        // The ComponentManager is set up only when the application itself owns a generated
        // component; otherwise componentManager stays null and onDestroy skips clear.
        if (application instanceof GeneratedComponentOwner) {
            componentManager = this.getComponentHolder().getComponentManager();
            // Extras are supplied only when the manager asks for them, taken from the activity's
            // default view-model creation extras.
            if (componentManager.needsExtras()) {
                componentManager.setExtras(getDefaultViewModelCreationExtras());
            }
        }
    }

    public void injectActivity() {
        // The flag makes later calls no-ops; the casts require the generated component to
        // implement ArticleListInjector and the activity to be an ArticleListActivity.
        if (!injected) {
            injected = true;
            ((ArticleListInjector) this.generatedComponent())
                    .inject((ArticleListActivity) ComponentAccessor.cast(this));
        }
    }

    @Override
    public x0_2.b_2 getDefaultViewModelProviderFactory() {
        // Passes the framework's default factory, together with this activity, through
        // ViewModelFactoryWrapper.
        return ViewModelFactoryWrapper.wrap(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final Object generatedComponent() {
        return this.getComponentHolder().generatedComponent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        injectIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the application is not a GeneratedComponentOwner, because injectIfNeeded then
        // never assigns it.
        if (componentManager != null) {
            componentManager.clear();
        }
    }
}
