package ru.zenlaro.android.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.restapi.SimpleLogger;

/**
 * Client side of ScheduleService: binds it and passes movie alarms to it. Binding is asynchronous,
 * and callers unbind in onStop without binding again, so an alarm asked for while the service is
 * not connected is set directly with AlarmTask, as the service would do.
 */
public class ScheduleClient {
    private static final SimpleLogger LOGGER = new SimpleLogger(ScheduleClient.class.getSimpleName());

    private final Context mContext;
    private ScheduleService mBoundService;
    private boolean mIsBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service instanceof ScheduleService.ServiceBinder) {
                mBoundService = ((ScheduleService.ServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    public ScheduleClient(Context context) {
        mContext = context;
    }

    public void doBindService() {
        if (!mIsBound) {
            mIsBound = mContext.bindService(new Intent(mContext, ScheduleService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Safe to call when not bound.
     */
    public void doUnbindService() {
        if (mIsBound) {
            mIsBound = false;
            mBoundService = null;
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                LOGGER.w("Service was not registered: " + e.getMessage());
            }
        }
    }

    public void setAlarmForNotification(MovieNotification notification, boolean cancelAlarm) {
        if (mBoundService != null) {
            mBoundService.setAlarm(notification, cancelAlarm);
        } else {
            new AlarmTask(mContext.getApplicationContext(), notification, cancelAlarm).run();
        }
    }
}
