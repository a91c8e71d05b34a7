/*
 * Converts a persisted cache directory tree from a layout where one data file holds many buffers,
 * indexed by a companion "_Meta" file, into one data file and one meta file per buffer.
 * formatFiles collects meta/data pairs with getFiles and splits each pair into a staging tree
 * under TEMP_DIR that mirrors the absolute input path. It also widens the min/max bounds in each
 * staged persist_bin_timestamp.txt. Only after every pair is staged are the old pairs and the
 * files of the fixed-named subdirectory deleted; then the staged tree is copied over the input and
 * the staging tree is removed.
 */
package com.welmerix.rubix.disk;

import com.welmerix.rubix.cache.LevelTimestamp;
import com.welmerix.rubix.cache.TimeGranFinder;
import com.welmerix.rubix.cache.TreeRubixCacheTimeGranFinder;
import com.welmerix.rubix.util.Utility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class DiskFilesFormatChanger {

	private static final String UNDERSCORE = "_";
	private static final String COLON = ":";
	private static final String COMMA = ",";
	/**
	 * Root of the staging tree; formatFiles deletes it at the start and at the end, so anything
	 * else placed under it is lost.
	 */
	private static String TEMP_DIR = "/var/tmp/rubix_temp";
	/**
	 * Joining an absolute path as a child mirrors it under TEMP_DIR, e.g. /data/x becomes
	 * TEMP_DIR/data/x. mkdirs runs on every call, so the directory exists before a file is written
	 * into it.
	 */
	private static File getTempParentDirectory(String parentDir) {
		File file = new File(TEMP_DIR, parentDir);
		file.mkdirs();
		return file;
	}
	
	private static void clearTempDirectory() throws IOException {
		File file = new File(TEMP_DIR);
		if(file.exists()) {
			FileUtils.deleteDirectory(file);
		}
	}
	
	public static void formatFiles(String directory) throws Exception {
		
		// Removes leftovers of an earlier interrupted run so they are not copied back into the
		// input.
		clearTempDirectory();
		Map<File, File> metadataDataFiles = new HashMap<File, File>();
		File inputDir = new File(directory);
		
		if (inputDir.isDirectory()) {
			getFiles(inputDir, metadataDataFiles);
		}
		
		// If there is nothing to convert (no directory, or every directory already has a
		// persist_bin_timestamp.txt), the tree is left untouched.
		if(metadataDataFiles.isEmpty()){
			return;
		}
		
		// Fixed granularity list handed to the time-gran finder; each buffer's start and end
		// times, and so its new file names, come from it.
		String granularity = "1M:1;31d:1;7d:1;3d:1;2d:1;1d:1;12h:1;4h:1;3h:1;1h:1;15m:1;5m:1;1m:1";
		for(Map.Entry<File, File> entry : metadataDataFiles.entrySet()) {

			File metadataFile = entry.getKey();
			if(!metadataFile.exists())	{
				continue;				
			}
			String metadataString = RubixDiskStoreFacade.getFileContent(metadataFile);
			String[] timestamps = metadataString.split(";");

			File parentDirectory = metadataFile.getParentFile();
			// The part of the meta file name before the first underscore becomes the prefix of
			// every new file name.
			String timeGran = metadataFile.getName().split(UNDERSCORE)[0];
			RandomAccessFile dataFileHandler = new RandomAccessFile(entry.getValue(), "r");

			// Bounds start inverted so that the first converted entry sets both; if no entry is
			// converted, they are passed on unchanged.
			long minTimestamp = Long.MAX_VALUE, maxTimestamp = 0;
			try {
				for (String timestamp : timestamps) {
					// Once an entry without the level prefix has deleted the directory, this check
					// skips every remaining entry of that meta file.
					if(parentDirectory.exists()) {

						// An entry reads like level=3,time=1000:0:64, giving level 3, time 1000,
						// and a 64-byte buffer at offset 0 of the old data file.
						String[] strings = timestamp.split(COLON);
						String levelKey = strings[0];

						long offset = Long.valueOf(strings[1]);
						long bufferLength = Long.valueOf(strings[2]);

						TimeGranFinder granFinder = null;
						
						// An entry not starting with "level" causes the whole parent directory to
						// be removed instead of converted.
						if(!levelKey.startsWith("level")) {
							FileUtils.deleteDirectory(parentDirectory);
							continue;
						}
						
						String[] levelTime = levelKey.split(COMMA);
						String levelString = levelTime[0];
						long level = Long.valueOf(levelString.split("=")[1]);
						String timeString = levelTime[1];
						long time = Long.valueOf(timeString.split("=")[1]);
						
						granFinder = new TreeRubixCacheTimeGranFinder(Utility.getDiskPersistLevelPointMap(granularity));
						LevelTimestamp levelTimeStamp = new LevelTimestamp(level, time);

						long[] startEndTime = granFinder.getStartEndTimeInMillis(levelTimeStamp);
						long startTime = startEndTime[0];
						long endTime = startEndTime[1];

						// The length is cast to int, so a single buffer must fit in one Java
						// array.
						byte[] buffer = new byte[(int)bufferLength];
						dataFileHandler.seek(offset);
						dataFileHandler.readFully(buffer);

						StringBuilder fileName = new StringBuilder(timeGran);
						fileName.append(UNDERSCORE);
						fileName.append(startTime);
						fileName.append(UNDERSCORE);
						fileName.append(endTime);

						//writing newly formatted data file
						File dataFile = new File(getTempParentDirectory(parentDirectory.getAbsolutePath()), fileName.toString());
						// The new data file holds only this buffer and is named
						// <gran>_<start>_<end> inside the mirrored staging directory.
						RandomAccessFile raf = new RandomAccessFile(dataFile, "rw");
						raf.seek(0);
						raf.write(buffer, 0, (int) bufferLength);
						raf.close();

						fileName.append("_Meta");

						//writing new metadata file
						File newMetadataFile = new File(getTempParentDirectory(parentDirectory.getAbsolutePath()), fileName.toString());

						// New meta content is levelKey:time:time:0:length, e.g.
						// level=3,time=1000:1000:1000:0:64; the offset is 0 because the buffer now
						// starts its own file.
						StringBuilder newMetadataString = new StringBuilder(levelKey);newMetadataString.append(COLON);
						newMetadataString.append(time); newMetadataString.append(COLON);
						newMetadataString.append(time); newMetadataString.append(COLON); 
						newMetadataString.append(0); newMetadataString.append(COLON);
						newMetadataString.append(bufferLength);
						
						putContentInFile(newMetadataString.toString(), newMetadataFile);
						if(startTime < minTimestamp)
							minTimestamp = startTime;
						if(endTime > maxTimestamp)
							maxTimestamp = endTime;
					}

				}
				// The bounds of all entries in this meta file are merged into the staged timestamp
				// file of the same directory.
				File binTimestamps = new File(getTempParentDirectory(parentDirectory.getAbsolutePath()), "persist_bin_timestamp.txt");
				updatePersistBinTimeStampsFile(binTimestamps, minTimestamp, maxTimestamp);
			} finally {
				// Closed even when parsing or copying throws; the exception then ends the run
				// before any old file is deleted.
				dataFileHandler.close();
			}
		}
		// Old pairs are removed only after every pair has been staged, and the staged files then
		// take their place.
		deleteOldFiles(metadataDataFiles);
		deleteOldCacheFiles(directory);
		copyNewFiles(inputDir);
		clearTempDirectory();
	}

	/**
	 * Widens the "min max" pair stored in the file with the given bounds, or writes the bounds as
	 * they are when the file is empty. Content that is not exactly two space-separated values is
	 * left alone and nothing is written. Example: stored 100 500 with 50 and 400 gives 50 500.
	 */
	private static void updatePersistBinTimeStampsFile(File file, long minTS, long maxTs) throws Exception {
		StringBuilder outputString = new StringBuilder();
		RubixDiskStoreFacade.checkOrCreateFile(file);
		String content = RubixDiskStoreFacade.getFileContent(file);
		long minTimestamp, maxTimestamp;
		
		if(content == null || content.isEmpty()) {
			minTimestamp = minTS;
			maxTimestamp = maxTs;
		} else {
			String[] timestamps = content.split(" ");
			if (timestamps.length != 2) { 
				return;
			}
			
			minTimestamp = Long.valueOf(timestamps[0]);
			maxTimestamp = Long.valueOf(timestamps[1]);
			if (minTS < minTimestamp) {
				minTimestamp = minTS;
			}
			if (maxTs > maxTimestamp) {
				maxTimestamp = maxTs;
			}
		}
		
		outputString.append(minTimestamp); outputString.append(" ");
		outputString.append(maxTimestamp);

		// putContentInFile overwrites from position 0 without truncating, so deleting first keeps
		// a shorter new value from being followed by bytes of the old one.
		file.delete();
		putContentInFile(outputString.toString(), file);
	}

	/**
	 * Deletes the files directly inside the fixed-named subdirectory of the input root; a missing
	 * subdirectory is ignored.
	 */
	private static void deleteOldCacheFiles(String parentDirectory) {
		File dir = new File(parentDirectory, "2147483646");
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for(File file : files) {
			file.delete();
		}
	}

	private static void copyNewFiles(File inputDir) throws IOException {
		// Uses the same mirrored path as getTempParentDirectory, so only the staged copy of this
		// input is copied back; copyDirectory overwrites files of the same name.
		File tempDirectory = new File(TEMP_DIR, inputDir.getAbsolutePath());
		if(tempDirectory.exists()){
			FileUtils.copyDirectory(tempDirectory, inputDir);			
		}
	}

	private static void deleteOldFiles(Map<File, File> files) {
		for(Map.Entry<File, File> entry : files.entrySet()) {
			entry.getKey().delete();
			entry.getValue().delete();
		}
	}

	/**
	 * writeUTF stores a two-byte length followed by modified UTF-8, so readers of these files must
	 * expect that prefix.
	 */
	private static void putContentInFile(String content, File file) throws IOException{
		RandomAccessFile randomFile = null;
		try {
			randomFile = new RandomAccessFile(file, "rw");
			randomFile.seek(0);
			randomFile.writeUTF(content); 
		} finally {
			Utility.closeStream(randomFile);
		}
	}

	/**
	 * Matches meta names made of three underscore-separated digit groups, e.g. 12_100_200_Meta;
	 * the matching data file has the same name without _Meta.
	 */
	private static final String metaDatafilePattern = "\\d+_\\d+_\\d+_Meta";
	/**
	 * Recursively pairs each meta file with its data file. A directory holding
	 * persist_bin_timestamp.txt is treated as already converted: its own meta files are skipped,
	 * but its subdirectories are still searched.
	 */
	private static void getFiles(File directory, Map<File, File> metadataDataFiles) {

		File[] files = directory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File directory, String name) {
				return name.matches("persist_bin_timestamp.txt");
			}
		});
		boolean directoryProcessed = false;
		
		// Exactly one match marks this directory as done.
		if (files.length == 1) { 
			directoryProcessed = true;
		}
		
		for (File file : directory.listFiles()) {
			if(file.isDirectory()) {
				getFiles(file, metadataDataFiles);
			}	else if (!directoryProcessed && Pattern.matches(metaDatafilePattern, file.getName())) {
				String fileName = file.getName();
				String truncatedFile = fileName.substring(0, fileName.length() - "_Meta".length());
				metadataDataFiles.put(file, new File(file.getParentFile(), truncatedFile));
			}
		}
	}
	
	/**
	 * Expects the root directory as the first argument; errors are printed, and the process still
	 * exits with status 0.
	 */
	public static void main(String[] args) {
		try {
			formatFiles(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
