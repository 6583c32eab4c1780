package com.baidu.a;

import android.app.Activity;

/**
 * Stand-in for the cloud disk's sign-in client type (an obfuscated name in the SDK the code was
 * written against): a() signs in for the scopes, b() forgets the session.
 */
public abstract class a_2 {

    public abstract void a(Activity activity, String[] scopes, d callback);

    public abstract void b();
}
