/*
 * Static helpers for file work: reading an extension, making a unique temporary directory, testing
 * existence, copying or appending one file onto another through NIO channels, and writing text.
 * copy prepares the destination by removing an existing file or creating its parent directories,
 * then delegates to copyNIO, which is copy_appendNIO without append.
 */
package com.telbetix.iotspi.imapconnector.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileUtility {
	
	protected static String getFileExtension(File file)
	{
		String name = file.getName();
		try
		{
			// With no dot, lastIndexOf gives -1 and the whole name is returned: "report" gives
			// "report", and "a.tar.gz" gives "gz".
			return name.substring(name.lastIndexOf(".") + 1);
		} 
		catch(Exception e)
		{
			return "";
		}
	}
	
	protected static File createTempDirectory()
	{
		File temp = null;
		
		try
		{
			// A unique temp file is created only to reserve a fresh name, then deleted and
			// recreated as a directory at the same path; failures are printed, and the File is
			// still returned, or null if the first creation failed.
			temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
			
			if(!temp.delete())
			{
				throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
			}
			
			if(!temp.mkdir())
			{
				throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
			}
		}
		catch (IOException vEx) 
		{
			vEx.printStackTrace();
		}
		
		return(temp);
	}
	
	protected static boolean fileExists(File aF)
	{
		if (aF != null && aF.exists()) 
		{
		    return true;
		} 
		else 
		{
		    return false;
		}
	}
	
	protected static boolean copy(File src, File dst) throws IOException
	{
	    // Copying a file onto itself is refused with false, because the delete below would
	    // otherwise destroy the source.
	    if (dst.exists() && dst.equals(src)) 
	    {
	        return false;
	    }
	    
	    if (dst.exists()) 
	    {
	        dst.delete();
	    } 
	    else if (dst.getParentFile() != null)
	    {
	        File parent = dst.getParentFile();
	        parent.mkdirs();
	    }
	    
	    copyNIO(src, dst);

	    return true;
	}
	
	/**
	 * Fast copy Using Nio
	 */
	protected static long copyNIO(File sourceFile,File destFile) throws IOException
	{
		return copy_appendNIO(sourceFile, destFile,false);
	} 
		
	/**
	 * Fast copy Using Nio, optionally appending to the destination file
	 */
	protected static long copy_appendNIO(File sourceFile,File destFile,boolean aAppend) throws IOException
	{
		FileInputStream lSourceStream   = null;
		FileOutputStream lDestStream    = null;
		FileChannel lSourceChannel      = null;
		FileChannel lDestChannel        = null; 
		
		// The parent directories must exist before FileOutputStream opens the file, otherwise
		// opening fails; a bare file name has none.
		if(!destFile.exists() && destFile.getParentFile() != null) 
		{
		    destFile.getParentFile().mkdirs();
		}
	
		try
		{
			//Apro stream in lettura
			lSourceStream = new FileInputStream(sourceFile);
			lSourceChannel = lSourceStream.getChannel();

			//Creo stream in scrittura
			lDestStream = new FileOutputStream(destFile,aAppend);
			lDestChannel = lDestStream.getChannel();
			
			long lNumBytesCopiati = 0;
			if(aAppend)
			{
				//Mi sposto alla fine del file dest
				lDestChannel.position(destFile.length());
				
				//Scrittura con ciclo finche' tutto il sorgente e' trasferito
				long vPos = 0;

				// transferTo may move fewer bytes than asked, so it is repeated until the whole
				// source has been written; vPos ends equal to the source length.
				while (vPos < lSourceChannel.size()) 
				{
					vPos += lSourceChannel.transferTo(vPos, lSourceChannel.size() - vPos, lDestChannel);
				}

				lNumBytesCopiati = vPos;
			}
			else 
			{
				//Scrittura senza ciclo
				lNumBytesCopiati = lDestChannel.transferFrom(lSourceChannel, 0, lSourceChannel.size());
			}
			
			return lNumBytesCopiati;
		}
		finally
		{
			if(lSourceStream!=null)
				lSourceStream.close();
			if(lSourceChannel!=null)
				lSourceChannel.close();
			if(lDestStream!=null)
				lDestStream.close();
			if(lDestChannel!=null)
				lDestChannel.close();
		}
	} 
	
	protected static void write(String sourceText,File destFile,boolean aAppendText  ) throws IOException 
	{
		if(!destFile.exists()) 
		{
		    if (destFile.getParentFile() != null)
		        destFile.getParentFile().mkdirs();
		    destFile.createNewFile();
		}
			
		if (destFile != null) 
		{
			try 
			{
				// Append adds to the end; otherwise WRITE with TRUNCATE_EXISTING replaces the old
				// content. Bytes use the platform default charset, and a write failure is printed
				// rather than thrown.
				Files.write(Paths.get(destFile.toURI()), sourceText.getBytes(),aAppendText ? new StandardOpenOption[] { StandardOpenOption.APPEND } : new StandardOpenOption[] { StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING });
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	} 
}
