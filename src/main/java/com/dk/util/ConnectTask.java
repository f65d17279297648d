package com.dk.util;

import android.os.AsyncTask;

/**
 * A request run in the background; its result reaches onPostExecute on the UI thread.
 */
public abstract class ConnectTask extends AsyncTask<String, Void, String> {
}
