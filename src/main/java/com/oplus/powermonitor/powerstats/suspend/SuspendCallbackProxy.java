/*
 * Logs each call routed through a Java dynamic proxy: the invoked method's name, the proxy
 * object's class and the class of every argument. It then returns null as the call's result.
 * SuspendControlHelper creates one as its mProxyHandler.
 */
package com.oplus.powermonitor.powerstats.suspend;

import android.util.Slog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class SuspendCallbackProxy implements InvocationHandler
{
    private static final String TAG = SuspendCallbackProxy.class.getSimpleName();

    public SuspendCallbackProxy()
    {
    }
    @Override
    public Object invoke(Object o, Method method, Object[] objects)
    {
        Slog.d(TAG,"invoke method name:"+method.getName());
        Slog.d(TAG,"Object class:"+o.getClass().getCanonicalName());
        // objects is null for methods without parameters
        if (objects != null) {
            for( Object obj:objects){
                Slog.d(TAG,"Object:"+obj.getClass().getCanonicalName());
            }
        }
        return null;
    }

}
