package com.meldalia.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.util.Log;

import com.meldalia.android.beans.Catalog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Purpose: File System utility methods
 */
public class FSUtils 
{
	private static final String TAG = "FSUtils"; //Log TAg

	private static final String APP_NAME = "Meldalia"; //Folder (app) containing catalogs, etc
	private static final String FOLDER_RESOURCES = "resources";
	private static final String FOLDER_SKIN = "skin";
	private static final String FOLDER_TEMPLATES = "templates";
	private static final String FOLDER_IMAGES= "images"; //Images folder
	private static final String FOLDER_PAGES= "pages"; //Pages (xml) folder
	private static final String FOLDER_PDFS= "pdfs"; //Pdfs folder
	private static final String FOLDER_LD= "ld"; //Low density sub-folder
	private static final String FOLDER_HD= "hd"; //High density sub-folder
	private static final String FOLDER_HD_SCALED= "hd_scaled"; //High density SCALED sub-folder
	private static final String FOLDER_TH= "th"; //THumbnail sub-folder	
	private static final String FOLDER_THUMBS= "thumbs"; //THumbnail folder containing THumbnails of catalogs, etc	
	private static final String FOLDER_ICO= "ico"; //Icons folder containing Icons (like open book icon, etc)
	private Context context;

	public FSUtils(Context ctx) {
		this.context=ctx;
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * Returns <external storage>/<package name>, falling back to "meldalia" if the name lookup
	 * fails. The same path is used whether or not the medium is mounted. Every path getter calls
	 * this, so each call also checks the folder and the .nomedia file.
	 */
	protected File getStorageDirectory()
	{
		//use external storage directory by default
		File fileCatalogDataDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String pkgname = "meldalia"; 
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				pkgname = packageInfo.packageName;
			} catch ( NameNotFoundException e) {
				Log.w(TAG, "Packagename non found. using default");
			}
			fileCatalogDataDir = new File(Environment.getExternalStorageDirectory(), pkgname);
		}
		else
		{
			String pkgname = "meldalia"; 
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				pkgname = packageInfo.packageName;
			} catch ( NameNotFoundException e) {
				Log.w(TAG, "Packagename non found. using default");
			}
			fileCatalogDataDir = new File(Environment.getExternalStorageDirectory(), pkgname);
		}
		if (!fileCatalogDataDir.exists()) fileCatalogDataDir.mkdirs();
		
		try
		{
			// An empty .nomedia file keeps the media scanner from indexing the images in this
			// tree. FileWriter in append mode creates the file without truncating it.
			File nomedia = new File(fileCatalogDataDir+ "/.nomedia");
			
			if ( !nomedia.exists() ) 
			{
				// creates an empty .nomedia file
				new FileWriter(nomedia,true).close();
			}
		}
		catch ( IOException e ) { e.printStackTrace(); }
		
		
		return fileCatalogDataDir;
	}
	/**
	 * Catalog root is <storage>/Meldalia/<catalogId>. Both overloads create the folder when it
	 * is absent.
	 */
	public File getCatalogPath(String catalogId)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalogId);
		if (!fileCatalogPath.exists() || !fileCatalogPath.isDirectory()) fileCatalogPath.mkdirs();
		
		return fileCatalogPath;
	}
	
	public File getCatalogPath(Catalog catalog)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalog.getCatalogId());
		if (!fileCatalogPath.exists()) fileCatalogPath.mkdirs();
		
		return fileCatalogPath;
	}

	/**
	 * For catalog id "7" this is <storage>/Meldalia/7/resources. The skin, templates, pages,
	 * images and pdfs getters follow the same pattern with their own folder names.
	 */
	public File getCatalogResourcesPath(Catalog catalog)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalog.getCatalogId()+File.separator+FOLDER_RESOURCES);
		if (!fileCatalogPath.exists()) fileCatalogPath.mkdirs();
		
		return fileCatalogPath;
	}
	
	public File getCatalogSkinPath(Catalog catalog)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalog.getCatalogId()+File.separator+FOLDER_SKIN);
		if (!fileCatalogPath.exists()) fileCatalogPath.mkdirs();
		
		return fileCatalogPath;
	}
	public File getCatalogTemplatesPath(Catalog catalog)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalog.getCatalogId()+File.separator+FOLDER_TEMPLATES);
		if (!fileCatalogPath.exists()) fileCatalogPath.mkdirs();
		
		return fileCatalogPath;
	}
	public File getCatalogPagesPath(Catalog catalog)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalog.getCatalogId()+File.separator+FOLDER_PAGES);
		if (!fileCatalogPath.exists()) fileCatalogPath.mkdirs();
		
		return fileCatalogPath;
	}
	
	public File getCatalogImagesPath(Catalog catalog)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogImagesPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalog.getCatalogId()+File.separator+FOLDER_IMAGES);
		if (!fileCatalogImagesPath.exists()) fileCatalogImagesPath.mkdirs();
		
		return fileCatalogImagesPath;
	}
	
	/**
	 * The ld, hd and th folders sit under the catalog's images folder. Calling any of these also
	 * creates the images folder.
	 */
	public File getCatalogImagesLdPath(Catalog catalog)
	{
		File fileCatalogImagesLdPath = new File(getCatalogImagesPath(catalog) + File.separator + FOLDER_LD);
		if (!fileCatalogImagesLdPath.exists()) fileCatalogImagesLdPath.mkdirs();
		
		return fileCatalogImagesLdPath;
	}

	public File getCatalogImagesHdPath(Catalog catalog)
	{
		File fileCatalogImagesHdPath = new File(getCatalogImagesPath(catalog) + File.separator + FOLDER_HD);
		if (!fileCatalogImagesHdPath.exists()) fileCatalogImagesHdPath.mkdirs();
		
		return fileCatalogImagesHdPath;
	}
	
	public File getCatalogImagesThPath(Catalog catalog)
	{
		File fileCatalogImagesThPath = new File(getCatalogImagesPath(catalog) + File.separator + FOLDER_TH);
		if (!fileCatalogImagesThPath.exists()) fileCatalogImagesThPath.mkdirs();
		
		return fileCatalogImagesThPath;
	}
	
	public File getCatalogPdfsPath(Catalog catalog)
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileCatalogPdfsPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+catalog.getCatalogId()+File.separator+FOLDER_PDFS);
		if (!fileCatalogPdfsPath.exists()) fileCatalogPdfsPath.mkdirs();
		
		return fileCatalogPdfsPath;
	}

	public File getCatalogPdfsLdPath(Catalog catalog)
	{
		File fileCatalogPdfsLdPath = new File(getCatalogPdfsPath(catalog) + File.separator + FOLDER_LD);
		if (!fileCatalogPdfsLdPath.exists()) fileCatalogPdfsLdPath.mkdirs();
		
		return fileCatalogPdfsLdPath;
	}

	/**
	 * A single thumbs folder is shared by all catalogs, with one subfolder per catalog code.
	 */
	public File getThumbsPath()
	{
		File fileCatalogDataDir = getStorageDirectory();
		File fileThumbsPath = new File(fileCatalogDataDir + File.separator + APP_NAME + File.separator+FOLDER_THUMBS);
		if (!fileThumbsPath.exists()) fileThumbsPath.mkdirs();
		
		return fileThumbsPath;
	}

	
	/**
	 * Only builds the path <external storage>/Test/Log/log.txt. No folder or file is created.
	 */
	private String createLogPath () 
	{
		String filePath;

		String fileName = "log.txt";

		String path = Environment.getExternalStorageDirectory().getAbsolutePath();

		File direct = new File(path+"/Test/Log");
		filePath = (direct.getAbsolutePath()+"/"+ fileName);
		File file = new File(filePath);

		return file.toString();

	}
	
	/**
	 * Delete a catalog thumbs folder on SD card or internal memory
	 * @param catalogCode that is the catalog name
	 */
	public void deleteCatalogThumbs(String catalogCode)
	{
		// A missing folder is a no-op, because deleteRecursive ignores anything that is not a
		// directory.
		File thumbFoler = new File(getThumbsPath() + File.separator + catalogCode);
		
		deleteRecursive(thumbFoler);
	}
	
	
	/**
	 * Unzip a file on SD card
	 * @param currentPath folder containing the zip file, where its contents are extracted
	 * @param filename name of the zip file
	 */
	public void unzip(String currentPath, String filename) throws IOException
	{
		// Any exception is logged, stops extraction at that entry and is passed on to the caller.
		// Entries already written stay on disk.
		ZipInputStream zin= null;
		BufferedOutputStream out = null;
		try
		{
			createLogPath();

			FileInputStream fin= new FileInputStream(currentPath+File.separator+filename);
			zin= new ZipInputStream(fin);
			ZipEntry zipEntry=null;

			while((zipEntry=zin.getNextEntry())!=null)
			{
				Log.v(TAG, "Unzipping " + zipEntry.getName());
				// Skip entries that would be extracted outside the target folder
				File target = new File(currentPath+File.separator+zipEntry.getName());
				if (!target.getCanonicalPath().startsWith(new File(currentPath).getCanonicalPath() + File.separator))
				{
					Log.w(TAG, "Skipping unsafe zip entry " + zipEntry.getName());
					continue;
				}
				// Directory entries only create folders. A file entry creates its parent folder
				// too, as a zip need not hold an entry for each folder.
				if(zipEntry.isDirectory())
				{
					File d = new File(currentPath+File.separator+zipEntry.getName());
					if(!d.isDirectory())
						d.mkdirs();
					continue;
				}
				else
				{
					byte[] b = new  byte[2048];

					// Overwrites any existing file with the same name.
					target.getParentFile().mkdirs();
					FileOutputStream fileOut=new FileOutputStream(currentPath+File.separator+zipEntry.getName());
					out =new BufferedOutputStream(fileOut, b.length);

					int size=0;
					// read returns -1 at the end of the current entry, not at the end of the whole
					// zip.
					while((size=zin.read(b, 0, b.length)) != -1)
					{
						out.write(b,0,size);
					}

					out.flush();
					out.close();
					out = null;
				}
			}
			zin.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "unzip", e);
			throw e;
		}
		finally
		{
			if (out != null) out.close();
			if (zin != null) zin.close();
		}

	}
	
	/**
	 * Get document object and print it to the given stream
	 * @param doc
	 * @param out
	 * @throws IOException
	 * @throws TransformerException
	 */
	public void printDocument(Document doc, OutputStream out) throws IOException, TransformerException
	{
		// Writes the XML declaration, UTF-8 encoding and four-space indentation. The indent-amount
		// key is read by Xalan-derived transformers and may be ignored by others.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		Transformer transformer = transformerFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		transformer.transform(new DOMSource(doc), new StreamResult(new OutputStreamWriter(out, "UTF-8")));
	}
	
	/**
	 * Copy a file
	 * @param srFile
	 * @param dtFile
	 * @return
	 */
	public boolean copyfile(String srFile, String dtFile){

		InputStream in = null;
		OutputStream out = null;
		try{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			in = new FileInputStream(f1);

			//For Overwrite the file.
			out = new FileOutputStream(f2);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		}
		catch(FileNotFoundException ex){
			Log.e(TAG, "copyfile: ", ex);
		}
		catch(IOException e) {
			Log.e(TAG, "copyfile: ", e);
		}
		finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) { e.printStackTrace(); }
		}
		return false;
	}

	
	/**
	 * Delete a folder on SD card or internal memory
	 * @param dir
	 */
	public void deleteRecursive(File dir)
	{
		Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + dir.getPath());
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (String child : children)
			{
				File temp = new File(dir, child);
				if(temp.isDirectory())
				{
					Log.d("DeleteRecursive", "Recursive Call" + temp.getPath());
					deleteRecursive(temp);
				}
				else
				{   
					Log.d("DeleteRecursive", "Delete File" + temp.getPath());
					boolean b = temp.delete();
					if(b == false)
					{
						Log.d("DeleteRecursive", "DELETE FAIL");
					}
				}
			}
			dir.delete();
		}
	}
	

}
