package com.bosch.myspin.keyboardlib;

/**
 * Data container class for storing call log data.
 */
public class CallLogEntry implements RecentCall {
    /** Id of the call, number */
    private int callId;
    /** Call type: outgoing, incoming or missed*/
    private int callType;
    /** Associated phone number */
    private String phoneNumber;
    /** Call date */
    private String callDate;
    /** Associated contact name */
    private String contactName;
    /** Associated contact label */
    private String contactLabel;
    /** Number of combined (repeated) calls */
    private int combined;

    /**
     * Constructor of the data holder
     * @param callId - Id of the call
     * @param callType -Call type: outgoing, incoming or missed
     * @param phoneNumber - Associated phone number
     * @param callDate - Call date
     * @param contactName - Associated contact name
     * @param contactLabel - Associated contact label
     * @param combined - Number of combined,repeated calls
     */
    public CallLogEntry(int callId, int callType, String phoneNumber, String callDate, String contactName, String contactLabel, int combined) {
        this.callId = callId;
        this.callType = callType;
        this.phoneNumber = phoneNumber;
        this.callDate = callDate;
        this.contactName = contactName;
        this.contactLabel = contactLabel;
        this.combined = combined;
    }

    /**
     * @return the callId
     */
    public int getCallId() {
        return callId;
    }

    /**
     * @return the callType
     */
    public int getCallType() {
        return callType;
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String getNumber() {
        return phoneNumber;
    }

    @Override
    public String getName() {
        return contactName;
    }

    /**
     * @return the callDate
     */
    public String getCallDate() {
        return callDate;
    }

    /**
     * @return the contactName
     */
    public String getContactName() {
        return contactName;
    }

    /**
     * @return the contactLabel
     */
    public String getContactLabel() {
        return contactLabel;
    }

    /**
     * @return the combined calls number
     */
    public int getCombined() {
        return combined;
    }

    /**
     * Set the combined calls number.
     *
     * @param combined number of combined (repeated) calls
     */
    public void setCombined(int combined) {
        // combined takes no part in equals or hashCode, so it can change while the entry is held
        // in a hashed set or map.
        this.combined = combined;
    }

    /**
     * Get the absolute value of the items hash code.
     *
     * @return the absolute value of the entries hash code
     */
    public long absHashCode() {
        // Math.abs works on the int before it is widened to long, so a callId of Integer.MIN_VALUE
        // still yields -2147483648.
        return Math.abs(hashCode());
    }

    @Override
    public int hashCode() {
        // The hash is the callId alone, which matches equals, because equals compares nothing
        // else.
        return callId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean returnValue = false;
        // A subclass instance also passes this test and is compared by callId like any other
        // entry.
        if (obj != null && obj instanceof CallLogEntry) {
            if (obj == this) {
                returnValue = true;
            } else {
                CallLogEntry other = (CallLogEntry) obj;
                // Entries with the same callId are equal even when their number, type, date,
                // contact or combined count differ.
                if (this.callId == other.getCallId()) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[ ");
        builder.append("Id: ");
        builder.append(callId);
        //call type 2 is shown as outgoing, 3 as missed, any other value as incoming
        switch (callType) {
            case 2:
                builder.append(", Call Type: Outgoing");
                break;
            case 3:
                builder.append(", Call Type: Missed");
                break;
            default:
                builder.append(", Call Type: Incoming");
                break;
        }
        // A null phone number or date is appended as the text null, whereas a null name or label
        // is left out below.
        builder.append(", Phone Number: ");
        builder.append(phoneNumber);
        builder.append(", Call Date: ");
        builder.append(callDate);
        if (contactName != null) {
            builder.append(", Contact Name: ");
            builder.append(contactName);
        }
        if (contactLabel != null) {
            builder.append(", Contact label: ");
            builder.append(contactLabel);
        }
        // A combined count of 0 or 1 is left out of the text; only 2 and above is shown.
        if (combined > 1) {
            builder.append(", Combined: ");
            builder.append(combined);
        }
        builder.append(" ]");
        return builder.toString();
    }
}
