package com.lorvidex.neurozoid.util;

/**
 * Codes 0 and 1 must stay distinct so a receiver can tell registration from unregistration.
 */
public class Constants {
	
	/** Client registration in service */
	  public static final int MSG_REGISTER_CLIENT = 0;
	  /** Client unregistration in service */
	  public static final int MSG_UNREGISTER_CLIENT = 1;

}
