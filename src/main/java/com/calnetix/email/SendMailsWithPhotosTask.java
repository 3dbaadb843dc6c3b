/*
 * Builds one SMTP session from the stored preferences, then walks the waiting folders in
 * doInBackground, sending a multipart mail per folder and counting the successes; the summary line
 * goes to the listener in onPostExecute, which AsyncTask runs on the main thread. A folder whose
 * mail fails stays on disk, so a later run tries it again.
 */
package com.calnetix.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calnetix.common.CalnetixConstants;
import com.calnetix.main.MainApplicationClass;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mails the photos waiting for the players of the CP build. They wait in the app's files dir under
 * "cpmails/<player's e-mail address>/"; each such folder becomes one mail with its photos attached
 * and is deleted once sent. The SMTP server is taken from the default preferences
 * ("MailServerHost", "MailServerPort"; localhost:25 if not set).
 */
public class SendMailsWithPhotosTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "SendMailsWithPhotosTask";
    private ISendMailsListener listener;

    public SendMailsWithPhotosTask(ISendMailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        Context context = MainApplicationClass.getAppContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Properties props = new Properties();
        props.put("mail.smtp.host", prefs.getString("MailServerHost", "localhost"));
        // The port is stored as an int but JavaMail properties are strings, hence String.valueOf;
        // with nothing stored the session targets port 25.
        props.put("mail.smtp.port", String.valueOf(prefs.getInt("MailServerPort", 25)));
        Session session = Session.getInstance(props);

        File[] folders = new File(context.getFilesDir(), "cpmails").listFiles();
        // listFiles gives null when the cpmails folder does not exist, which is treated like an
        // empty queue.
        if (folders == null || folders.length == 0) {
            return "No mails to send.";
        }

        int sent = 0;
        for (File folder : folders) {
            try {
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(CalnetixConstants.CONTACT_EMAIL));
                // The folder name is used as the recipient address; a name that is not a valid
                // address throws here, and only this folder is skipped.
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(folder.getName()));
                message.setSubject("Your treasure hunt photos");

                MimeMultipart content = new MimeMultipart();
                MimeBodyPart text = new MimeBodyPart();
                text.setText("The photos of your treasure hunt are attached.");
                content.addBodyPart(text);
                for (File photo : folder.listFiles()) {
                    MimeBodyPart attachment = new MimeBodyPart();
                    attachment.attachFile(photo);
                    content.addBodyPart(attachment);
                }
                message.setContent(content);

                Transport.send(message);
                sent++;

                // Photos are deleted only after Transport.send returns, so an exception before
                // this point leaves them for the next run.
                for (File photo : folder.listFiles()) {
                    photo.delete();
                }
                folder.delete();
            } catch (Exception e) {
                Log.e(TAG, "Mail to " + folder.getName() + " failed: " + e.getMessage());
            }
        }
        // For example, three folders with one failing give "Sent 2 of 3 mails."
        return "Sent " + sent + " of " + folders.length + " mails.";
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onFinished(result);
    }
}
