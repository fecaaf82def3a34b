/*
 * Immutable cookie passed through the client's getCookies and setCookies, with identity defined by
 * its domain, name and path.
 */
package com.oblezo.api;

public final class ClientCookie {
    private final String mName;
    private final String mValue;
    private final long mDate;
    private final String mPath;
    private final String mDomain;

    public ClientCookie(String name, String value, String path, String domain, long date) {
        mName = name;
        mValue = value;
        mPath = path;
        mDomain = domain;
        mDate = date;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public String getPath() {
        return mPath;
    }

    public String getDomain() {
        return mDomain;
    }

    public long getDate() {
        return mDate;
    }

    /**
     * Combines the domain, name and path hashes with multiplier 31, counting null as 0, matching
     * the fields that equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mDomain == null) ? 0 : mDomain.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        return result;
    }

    /**
     * Value and date are ignored, so two cookies with the same domain, name and path are equal
     * even when one holds a newer value. A lookup in a set or list then matches the older cookie
     * against the newer one. A null field equals only null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClientCookie other = (ClientCookie) obj;
        if (mDomain == null) {
            if (other.mDomain != null)
                return false;
        } else if (!mDomain.equals(other.mDomain))
            return false;
        if (mName == null) {
            if (other.mName != null)
                return false;
        } else if (!mName.equals(other.mName))
            return false;
        if (mPath == null) {
            if (other.mPath != null)
                return false;
        } else if (!mPath.equals(other.mPath))
            return false;
        return true;
    }
}
