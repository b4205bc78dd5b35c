/*
 * Entry point: takes the zti properties path from the first argument, or ../conf/zti.properties
 * relative to the working directory when none is given, and passes it to ZTIAdapter.initialize.
 */
package com.garrinix.zoho.ztiadapter;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Starter
{
	private static Logger logger = Logger.getLogger(Starter.class.getName());
  
	public static void main(String[] args)
	{
		String conf = null;
		try
		{
			conf = args[0];
		}
		catch (Exception exp)
		{
			conf =	".."+File.separator+"conf"
				+File.separator+"zti.properties";
		}
    logger.log(Level.INFO,"Reading conf from --->"+ conf);
		ZTIAdapter.initialize( conf );
	}
}
