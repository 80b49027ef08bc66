/*
 * Stands in for the React Native host in tests. It holds a bridge context on Robolectric's
 * application and finds a module by the name the module reports. Its Call class holds a Promise
 * whose every method only records its name and arguments. await() then blocks until that promise
 * has been settled, or until two minutes pass.
 */
package com.f17y;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the React Native host: its context, the bridge's lookup of modules, a plain Promise. */
public class Host {
    public final ReactApplicationContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        // Each lookup builds a new package, so each call returns a new module instance; an unknown
        // name throws IllegalArgumentException.
        for (NativeModule module : new VideoPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new IllegalArgumentException(name);
    }

    /** Records how the promise was settled. */
    public static class Call {
        private final CountDownLatch settled = new CountDownLatch(1);
        public String method;
        public Object[] args;
        /**
         * The proxy answers every Promise method, resolve or reject alike, with the same recorder;
         * a later call overwrites method and args, while the latch opens on the first.
         */
        public final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[]{Promise.class}, (proxy, m, a) -> {
                    method = m.getName();
                    args = a;
                    settled.countDown();
                    return null;
                });

        public Call await() throws InterruptedException {
            // The timeout result is ignored: if nothing settled within two minutes, method and
            // args stay null and toString prints "null null".
            settled.await(2, TimeUnit.MINUTES);
            return this;
        }

        /** The file that the promise resolved with. */
        public File resolved() {
            // Passing toString() as the message makes a failed assertion show the reject code and
            // arguments; on resolve, args[0] is taken as the output path.
            Assert.assertEquals(toString(), "resolve", method);
            return new File((String) args[0]);
        }

        @Override
        public String toString() {
            return method + " " + Arrays.toString(args);
        }
    }
}
