/*
 * Reports uncaught exceptions. It renders the stack trace with the app version on top and sends it
 * to each of a local file, an email address or an HTTP endpoint whose constant is non-null. It
 * then passes the exception on to the handler that was the default when this object was built.
 * Each channel catches and prints its own checked errors, so those failures do not block the
 * handoff at the end.
 */
package com.tortalia.hibox.exception;

import com.tortalia.hibox.constant.Constant;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HiboxExceptionHandler implements UncaughtExceptionHandler{
	
	//whether if send the report to the server
	private static final String URL = null;

	//whether if send the report by email
	private static final String MAIL_ADDRESS = "crash@reports.example";

	//whether if save the report as a local file
	private static final String LOCAL_PATH = null;
	
	/**
	 * Captured at construction, so this handler must be created before it is set as the default;
	 * created afterwards, it would capture itself and the final handoff would recurse without end.
	 */
	private UncaughtExceptionHandler uncaughtExceptionHandler;
	
	public HiboxExceptionHandler(){
		uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		
	}
	
	public void uncaughtException(Thread thread, Throwable exception) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	    Date date = new Date();
	    // The timestamp names both the report file (timestamp + ".stacktrace") and the mail
	    // subject, so two crashes within the same second share a name.
	    String timestamp = dateFormat.format(date);
	    final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        // The first line of every report is the app version, separated from the trace by CRLF.
        String stacktrace = Constant.getAppVersion() + "\r\n" + result.toString();
        printWriter.close();
        String filename = timestamp + ".stacktrace";
        
        //save to local file
        if (LOCAL_PATH != null) {
            writeToFile(stacktrace, filename);
        }
        
        // send mail
        if (MAIL_ADDRESS != null) {
            sendMail(stacktrace, timestamp);
        }
        
        //send to server
        if (URL != null) {
            sendToServer(stacktrace, filename);
        }        
        
        // Chaining to the earlier handler keeps the platform's usual crash handling, such as
        // ending the process.
        uncaughtExceptionHandler.uncaughtException(thread, exception);
	}
	
	/* write the report as a local file */
	private void writeToFile(String stacktrace, String filename) {
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(
            							LOCAL_PATH + "/" + filename));
            bos.write(stacktrace);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void sendMail(String stackTrace, String date) {
        try {
            Map<RecipientType, Address[]> recipientMap = new HashMap<RecipientType, Address[]>();
            // InternetAddress.parse expects a comma-separated list, so semicolons are turned into
            // commas, which lets either separator be used.
            InternetAddress[] addresses = InternetAddress.parse(MAIL_ADDRESS.replace(";", ","));
            recipientMap.put(RecipientType.TO, addresses);
            new MessageFacadeImpl().sendMessage("hiBox Android Crash - " + date, stackTrace, recipientMap);

        } catch (AddressException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }
	
	
	/* send the report to the server */
	private void sendToServer(String stackTrace, String filename) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(URL);
				
		List <NameValuePair> nvps = new ArrayList <NameValuePair>(); 
        nvps.add(new BasicNameValuePair("filename", filename)); 
        nvps.add(new BasicNameValuePair("stacktrace", stackTrace)); 
		
		try {
		    // Posted as a UTF-8 form body with filename and stacktrace fields; the response is not
		    // read.
		    post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		    client.execute(post);
		} catch (IOException e) {
		    e.printStackTrace();
		} 
	}
	
}
