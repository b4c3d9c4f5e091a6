/*
 * Tracks one error dialog at a time and forwards its two buttons to listeners. createAndShow holds
 * the class lock. It refuses a new dialog while the tracked one is showing or waiting to be shown,
 * builds the requested subclass through its (Activity) constructor, records it and posts the show
 * to the UI thread. dismissIfShown, under the same lock, dismisses the tracked dialog and forgets
 * it, which also cancels a show that has not run yet.
 */
package ru.zenlaro.android.ui.dialogs.error;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.dialogs.ModalDialog;

public abstract class ErrorModalDialog extends ModalDialog
{
    /**
     * Button callbacks: the positive button calls onRetry and the negative button calls onCancel
     * on every registered listener.
     */
    public interface Listener
    {
        public void onRetry();
        public void onCancel();
    }

    /**
     * Dialog last created by createAndShow, or null after dismissIfShown; it is read and written
     * under the class lock, including by the posted show Runnable.
     */
    private static volatile ErrorModalDialog mCurrentInstance;
    /**
     * Holds the listeners for the dialog's life: callers pass listeners nothing else references.
     * Copies are taken while holding the set's own lock.
     */
    private final Set<Listener> mListeners;
    /** True from scheduling until the UI-thread Runnable has run. Guarded by the class lock. */
    private boolean mShowPending;

    /**
     * The message and button texts are resolved at once, so messageResId must name a string
     * resource.
     */
    protected ErrorModalDialog(@NonNull Activity activity, int messageResId)
    {
        super(activity, null, activity.getString(messageResId), activity.getString(R.string.error_info_retry), activity.getString(R.string.error_info_cancel));
        mListeners = new HashSet<Listener>();
    }

    /**
     * Exceptions from dismiss are swallowed and the tracked instance is cleared in every case, so
     * the next createAndShow is not blocked by a stale dialog.
     */
    public static synchronized void dismissIfShown()
    {
        try
        {
            if (mCurrentInstance != null && mCurrentInstance.isShowing())
                mCurrentInstance.dismiss();
        }
        catch (Exception ex)
        {
            // ignored
        }
        finally
        {
            mCurrentInstance = null;
        }
    }

    /**
     * Returns true once a dialog is created and its show scheduled. Returns false for a null
     * clazz, for a dialog already showing or pending, or when the constructor rejects its
     * argument. A missing, inaccessible or throwing constructor becomes a RuntimeException.
     */
    public static synchronized boolean createAndShow(@Nullable Class<? extends ErrorModalDialog> clazz, @NonNull final Activity activity, @Nullable final Listener listener)
    {
        try
        {
            if (clazz == null || (mCurrentInstance != null && (mCurrentInstance.isShowing() || mCurrentInstance.mShowPending)))
                return false;

            Constructor<? extends ErrorModalDialog> ctor = clazz.getDeclaredConstructor(Activity.class);
            // The dialog is built before mCurrentInstance is assigned, so a failing constructor
            // leaves the previous tracked dialog in place.
            final ErrorModalDialog dialog = ctor.newInstance(activity);
            mCurrentInstance = dialog;
            if (listener != null)
                dialog.mListeners.add(listener);
            // Set before posting, so a second createAndShow that arrives before the Runnable runs
            // sees the dialog as pending and returns false.
            dialog.mShowPending = true;
            // On the UI thread runOnUiThread runs the Runnable at once, and the class lock is
            // reentrant, so the dialog is shown before this method returns.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (ErrorModalDialog.class)
                    {
                        dialog.mShowPending = false;
                        // Showing is skipped if the activity is finishing or dismissIfShown
                        // cleared this dialog in the meantime.
                        if (!activity.isFinishing() && mCurrentInstance == dialog)
                        {
                            dialog.show();
                        }
                    }
                }
            });
            return true;
        }
        catch (NoSuchMethodException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("The class " + clazz.getName() + " should contain constructor " + clazz.getName() + "(Activity activity)", ex);
        }
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
        catch (InstantiationException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("Can't instantiate the object", ex);
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException(clazz.getName() + "(Activity activity) is inaccessible", ex);
        }
        catch (InvocationTargetException ex)
        {
            ex.printStackTrace();
            throw new RuntimeException("Can't instantiate the object", ex);
        }
        return false;
    }

    @Override
    protected void onPositiveButtonClick()
    {
        Set<Listener> set;
        synchronized (mListeners)
        {
            // The set is copied under its lock and iterated outside it, so listeners run without
            // the lock held and changes to the set during a callback cannot disturb the loop.
            set = new HashSet<Listener>(mListeners);
        }
        for (Listener l : set)
            l.onRetry();
    }

    @Override
    protected void onNegativeButtonClick()
    {
        Set<Listener> set;
        synchronized (mListeners)
        {
            set = new HashSet<Listener>(mListeners);
        }
        for (Listener l : set)
            l.onCancel();
    }
}
