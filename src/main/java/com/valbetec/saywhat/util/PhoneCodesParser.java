/*
 * Reads the phone_num_country_codes XML resource into a list of Country records, sorted by
 * Country's own ordering. Each "Row" start tag yields one record built from the next three text
 * nodes, taken in order as country name, country code and phone number prefix. Parser and I/O
 * failures are rethrown as RuntimeException.
 */
package com.valbetec.saywhat.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.model.Country;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PhoneCodesParser {
    
    private static final String TAG_ROW = "Row";
    
    public static List<Country> parse(Context ctx) {
        XmlResourceParser xrp = ctx.getResources().getXml(R.xml.phone_num_country_codes);
        
        List<Country> result = new ArrayList<Country>();
        
        try {
            int eventType = xrp.next();
            
            while(eventType != XmlPullParser.END_DOCUMENT) {
                // Tags between the three values are skipped by the inner loops, so each Row must
                // hold at least three text nodes in that order.
                if(eventType == XmlPullParser.START_TAG && xrp.getName().equals(TAG_ROW)) {
                    String countryName;
                    String countryCode;
                    String phoneNumPref;
                    
                    while(xrp.next() != XmlPullParser.TEXT);
                    countryName = xrp.getText();
                    
                    while(xrp.next() != XmlPullParser.TEXT);
                    countryCode = xrp.getText();
                    
                    while(xrp.next() != XmlPullParser.TEXT);
                    phoneNumPref = xrp.getText();
                    
                    result.add(new Country(countryName, countryCode, phoneNumPref));
                }
                
                // Scanning resumes after the third text node; any later children of a row are
                // passed over because they are not Row start tags.
                eventType = xrp.next();
            }
            
            // Reached only when parsing finishes without an exception.
            xrp.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            
            throw new RuntimeException(e);
        }
        
        // Relies on Country being Comparable; the resource's row order is not kept.
        Collections.sort(result);
        
        return result;
    }
    
    private PhoneCodesParser() {
        
    }
}
