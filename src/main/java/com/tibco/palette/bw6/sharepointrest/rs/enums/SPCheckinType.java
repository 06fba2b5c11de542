package com.tibco.palette.bw6.sharepointrest.rs.enums;

/**
 * Kinds of file check-in: ordinal() is SharePoint's checkInType value.
 */
public enum SPCheckinType {
	MinorCheckIn, MajorCheckIn, OverwriteCheckIn
}
