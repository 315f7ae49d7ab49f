package com.dalvinia.cloud.abstraction;

/**
 * Base class for all AWS adapters, independent of the SDK version.
 * Holds the region and credentials and creates the SDK client lazily, once, on first use.
 */
public abstract class BaseAwsAdapter {

    protected String region;
    protected AwsCredentials credentials;

    private volatile boolean initialized;
    private boolean initializing;

    protected BaseAwsAdapter(String region, AwsCredentials credentials) {
        this.region = region;
        this.credentials = credentials;
    }

    protected BaseAwsAdapter(String region) {
        this(region, null);
    }

    protected BaseAwsAdapter() {
        this(null, null);
    }

    /**
     * Runs initialize() once. A call made from inside initialize() itself returns at once.
     */
    protected void ensureInitialized() {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized || initializing) {
                return;
            }
            initializing = true;
            try {
                initialize();
                initialized = true;
            } finally {
                initializing = false;
            }
        }
    }

    public void close() {
        cleanup();
    }

    public abstract String getServiceName();

    public abstract String getSdkVersion();

    protected abstract void initialize();

    protected abstract void cleanup();

    protected abstract Object getCredentialsProvider();

    protected abstract Object getClientConfiguration();
}
