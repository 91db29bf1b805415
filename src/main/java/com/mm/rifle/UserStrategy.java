/*
 * Holds the per-app crash settings that Rifle.init installs into CrashConfig.strategy and that the
 * collectors read later. Values are set on the nested Builder and copied field by field into a
 * UserStrategy by build. The builder's defaults turn on both collectors and native printing of
 * other threads, leave consumeCrash false, and leave every reference null. All fields are public,
 * so a built strategy can still be changed afterwards.
 */
package com.mm.rifle;

import app.crash.PageNameProvider;
import app.crash.StringPredicate;

public class UserStrategy {

    /**
     * Handed to the dispatcher by NativeCollector's CrashInfo; null unless set on the builder.
     */
    public CrashCallback crashCallback;
    /**
     * Passed to native code as the sigBlock argument of nativeInit.
     */
    public boolean consumeCrash;
    public boolean enableNativeCollector;
    public boolean enableJavaCollector;
    public String versionCode;
    public String versionName;
    public String channel;
    /**
     * Passed to nativeInit as its printOtherThread argument.
     */
    public boolean nativePrintOtherThread;
    /**
     * Tried before System.loadLibrary when the native library loads; a false result or a throw
     * falls back to the system loader.
     */
    public StringPredicate libraryLoader;
    public PageNameProvider pageNameProvider;

    /**
     * Copies each builder field, so later builder calls do not change this object, although
     * referenced objects such as the callback are shared.
     */
    public UserStrategy(Builder builder) {
        this.crashCallback = builder.crashCallback;
        this.consumeCrash = builder.consumeCrash;
        this.enableNativeCollector = builder.enableNativeCollector;
        this.enableJavaCollector = builder.enableJavaCollector;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
        this.channel = builder.channel;
        this.libraryLoader = builder.libraryLoader;
        this.pageNameProvider = builder.pageNameProvider;
        this.nativePrintOtherThread = builder.nativePrintOtherThread;
    }

    public CrashCallback getCrashCallback() {
        return crashCallback;
    }

    public PageNameProvider getPageNameProvider() {
        return pageNameProvider;
    }

    public boolean isConsumeCrash() {
        return consumeCrash;
    }

    public boolean isEnableNativeCollector() {
        return enableNativeCollector;
    }

    public boolean isEnableJavaCollector() {
        return enableJavaCollector;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getChannel() {
        return channel;
    }

    public StringPredicate getLibraryLoader() {
        return libraryLoader;
    }

    public boolean isNativePrintOtherThread() {
        return nativePrintOtherThread;
    }

    public static final class Builder {
        public CrashCallback crashCallback;
        public boolean consumeCrash;
        /**
         * Both collectors start enabled; Rifle.init installs each one only when its flag is true.
         */
        public boolean enableNativeCollector = true;
        public boolean enableJavaCollector = true;
        public String versionCode;
        public String versionName;
        public String channel;
        public boolean nativePrintOtherThread = true;
        public StringPredicate libraryLoader;
        public PageNameProvider pageNameProvider;

        public Builder() {

        }

        public Builder crashCallback(CrashCallback crashCallback) {
            this.crashCallback = crashCallback;
            return this;
        }

        /**
         * 崩溃拦截之后是否消费该崩溃
         */
        public Builder consumeCrash(boolean consumeCrash) {
            this.consumeCrash = consumeCrash;
            return this;
        }

        /**
         * NDK native crash collector
         */
        public Builder enableNativeCollector(boolean enable) {
            this.enableNativeCollector = enable;
            return this;
        }

        public Builder enableJavaCollector(boolean enable) {
            this.enableJavaCollector = enable;
            return this;
        }

        public Builder versionCode(String version) {
            this.versionCode = version;
            return this;
        }

        public Builder versionName(String version) {
            this.versionName = version;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder libraryLoader(StringPredicate libraryLoader) {
            this.libraryLoader = libraryLoader;
            return this;
        }

        public Builder pageNameProvider(PageNameProvider pageNameProvider) {
            this.pageNameProvider = pageNameProvider;
            return this;
        }

        public Builder nativePrintOtherThread(boolean nativePrintOtherThread) {
            this.nativePrintOtherThread = nativePrintOtherThread;
            return this;
        }

        /**
         * Each call creates a new strategy from the builder's current values, so one builder can
         * produce several strategies.
         */
        public UserStrategy build() {
            return new UserStrategy(this);
        }
    }
}
