/*
 * Holds subscription limits and computes expired once, in the constructor, against the current
 * clock. A trial with zero days counts as expired at once. Otherwise, when hasExpiry is set,
 * expiryDate is parsed as UTC and compared with now.
 */
package com.telbeto.veritak.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public
class Subscription2
{
    public long      startMillis         = 0;
    public long      endMillis           = 0;
    public long      lastCheckedMillis   = 0;
    public int       days                = 0;
    public boolean   hasExpiry           = false;
    public String    expiryDate          = "ExpiryDate";
    public boolean   trialOnly           = false;
    public boolean   expired             = false;

    public
    Subscription2(long startMillis, long endMillis, long lastCheckedMillis, int days, boolean hasExpiry, String expiryDate, boolean trialOnly)
    {
        this.startMillis         = startMillis;
        this.endMillis           = endMillis;
        this.lastCheckedMillis   = lastCheckedMillis;
        this.days                = days;
        this.hasExpiry           = hasExpiry;
        this.expiryDate          = expiryDate;
        this.trialOnly           = trialOnly;
        // A snapshot taken at construction; later field changes or the passing of time do not
        // update it, so call isExpired again for a fresh answer.
        this.expired             = isExpired();
    }

    /**
     * check expiration of trial and fully paid versions
     * @return true if expired else false
     */
    protected
    boolean isExpired()
    {
        // days 0 with trialOnly returns true before any expiry date is looked at.
        if ( days == 0 && trialOnly )
            return true;
        else if (hasExpiry)
        {
            try
            {
                String dateString = expiryDate;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                Date now = new Date();
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Expired only when the parsed instant is strictly earlier than now.
                if (sdf.parse(dateString).getTime() < now.getTime())
                    return true;
            } catch (ParseException ignored) {/*silent*/}
        }
        return false;
    }
}
