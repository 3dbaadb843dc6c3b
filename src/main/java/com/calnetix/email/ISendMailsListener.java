package com.calnetix.email;

/**
 * Told when SendMailsWithPhotosTask has finished, with a line for the user about the result.
 */
public interface ISendMailsListener {
    /**
     * Called on the main thread from onPostExecute.
     */
    void onFinished(String result);
}
