/*
 * Application class for this app, adding nothing to BaseApplication.
 */
package com.zenvodor.egambit.enterprise;

import app.core.BaseApplication;

public class App extends BaseApplication {

}
