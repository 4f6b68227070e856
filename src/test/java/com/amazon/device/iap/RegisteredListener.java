package com.amazon.device.iap;

import java.lang.reflect.Proxy;
import java.util.List;

/** Test access to the listener the app registered with the store stand-in. */
public final class RegisteredListener {

    public static PurchasingListener get() {
        return PurchasingService.listener;
    }

    /** From now on the store's answers (each carrying its RequestId) go into answers instead of to the app. */
    public static void holdAnswers(final List<Object> answers) {
        PurchasingService.listener = (PurchasingListener) Proxy.newProxyInstance(
                PurchasingListener.class.getClassLoader(), new Class<?>[] {PurchasingListener.class},
                (proxy, method, args) -> {
                    answers.add(args[0]);
                    return null;
                });
    }
}
