/*
 * Removes stored points whose timestamps fall in a range from the disk files under a base
 * directory. startTask collects every file whose name ends with _Meta, takes the latest end time
 * encoded in those names, and for each metadata file either deletes it with its data file when
 * their whole interval lies inside the range, or rewrites both keeping only points outside it. A
 * rewrite first moves the originals to _tmp names and moves them back if copying fails.
 */
package com.welmerix.rubix.disk;

import com.welmerix.rubix.cache.LevelTimestamp;
import com.welmerix.rubix.cache.PointRubixCache;
import com.welmerix.rubix.cache.RubixCache;
import com.welmerix.rubix.cache.TreeRubixCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DiskCleanupTask {

	private static final String TMP_FILE_EXTENSION = "_tmp";

	public static void main(String[] args) {
		startTask(args);
	}

	/**
	 * Expects the base path and an epoch start time; the range then runs from that start up to the
	 * latest end time found in the metadata file names.
	 */
	public static void startTask(String[] args) {
		if (args.length != 2) {
			System.out.println("Invalid Command. Please use below format to invoke this utility\n"
					+ "java -cp rubix.jar:commons-lang-2.4.jar com.welmerix.rubix.disk.DiskCleanupTask"
					+ " Disk_Base_location startTime(Epoch format)");
			return;
		}
		try {
			Long startTime = Long.parseLong(args[1]);
			Set<File> metaFiles = getAllMetaDataFiles(args[0]);
			// With no usable metadata name the end time stays Long.MIN_VALUE, below any other
			// start time, so the run stops at the check below.
			Long endTime = getEndTimeFromFiles(metaFiles);
			if (endTime < startTime) {
				System.out.println("There is no data to be deleted between startTime="+ startTime + " and EndTime=" + endTime);
				return;
			}
			System.out.println("Executing DiskCleanupTask for Disk Base Path "+  args[0] + " with startTime = " +startTime + " and EndTime = " + endTime);
			// An exception from any file, such as a non-numeric name token, reaches the catch
			// below and ends the run for the remaining files.
			for (File file : metaFiles) {
				if (file.isDirectory()) {
					continue;
				}
				truncateFileWithTimeInterval(startTime,endTime, file);
			}
		} catch (Exception e) {
			System.err.println("Exception recieved while running DiskCleanupTask with error message "+  e.getMessage());
		}
	}
	
	/**
	 * Example: abc_100_200_Meta splits on underscores into four tokens and 200 becomes a
	 * candidate; names with another token count are ignored.
	 */
	private static Long getEndTimeFromFiles(Set<File> metaFiles) {
		 Long endTime = Long.MIN_VALUE;
		 for (File file : metaFiles) {
				if (file.isDirectory()) {
					continue;
				}
				String fileNameString = file.getName();
				if( fileNameString.indexOf("_Meta") < 0) {
					continue;
				}
				String[] tokens = fileNameString.split("_");
				if(tokens.length != 4) {
					continue;
				}
				try {
					Long curEndTime = Long.parseLong(tokens[2]);
					endTime = Math.max(endTime, curEndTime);
				} catch(Exception ex) {
					// file names with a non-numeric end time are skipped
				}
		 }
		 return endTime;
	}

	/**
	 * Walks the tree depth first keeping regular files whose names end with filter, so _Meta_tmp
	 * files left by a rewrite are not picked up; a missing path or non-directory yields an empty
	 * set.
	 */
	private static Set<File> getAllDataFiles(File baseDirectory, String filter) {
		Set<File> allFileList = new HashSet<File>();
		if (!baseDirectory.exists() || !baseDirectory.isDirectory()) {
			return allFileList;
		}
		File[] allFiles = baseDirectory.listFiles();
		if (allFiles == null)
			return allFileList;

		for (final File file : allFiles) {
			if (file.isDirectory()) {
				allFileList.addAll(getAllDataFiles(file, filter));
			} else {
				if (file.getName().endsWith(filter)) {
					allFileList.add(file);
				}
			}
		}
		return allFileList;
	}

	private static Set<File> getAllMetaDataFiles(String diskBasePath) {
		return getAllDataFiles(new File(diskBasePath), "_Meta");
	}

	private static boolean truncateFileWithTimeInterval(Long startTime, Long endTime, File metaFile) {
		String fileNameString = metaFile.getAbsolutePath();
		if (fileNameString.indexOf("_Meta") < 0) {
			return false;

		}
		// The data file is the metadata path cut at the first _Meta, so /d/abc_100_200_Meta gives
		// /d/abc_100_200, whose name yields the interval 100 to 200.
		String dataFileName = fileNameString.substring(0,
				fileNameString.indexOf("_Meta"));
		File dataFile = new File(dataFileName);
		dataFileName = dataFile.getName();
		TimeInterval curFileTimeInterval = TimeInterval
				.getInterval(dataFileName);
		TimeInterval pruneTimeInterval = new TimeInterval(startTime, endTime);
		// With range 50 to 300 the file 100 to 200 lies wholly inside and both files are deleted;
		// with range 150 to 300 it only overlaps and goes to the rewrite below, as does a name
		// without three tokens.
		if (curFileTimeInterval != null && pruneTimeInterval.intervalLieInside(curFileTimeInterval)) {
			metaFile.delete();
			dataFile.delete();
			System.out.println("deleting file = " + metaFile.getAbsolutePath() + " and dataFile = "+ dataFile.getAbsolutePath());
			return true;
		}
		
		return truncateFileWithPartialTimeInterval(startTime, endTime, metaFile, dataFile);
	}

	private static boolean truncateFileWithPartialTimeInterval(Long startTime, Long endTime,
			File metaFile, File dataFile) {
		File metaTempFile = null;
		File dataTempFile = null;
		try {
			// Metadata is read and parsed before anything is renamed, so a read failure leaves
			// both files untouched.
			String metadata = getFileContent(metaFile);
			RubixCache.CacheKeySerializer keySerializer = detectKeySerializer(metadata);
			List<RubixDiskStoreFacade.DiskMarker> markerList = deserializeMetadata(metadata,keySerializer);
	
			metaTempFile = new File(metaFile.getAbsolutePath() + TMP_FILE_EXTENSION);
			dataTempFile = new File(dataFile.getAbsolutePath() + TMP_FILE_EXTENSION);
	
			// The originals move aside to _tmp names; if the second rename fails the first is
			// moved back so the pair stays together.
			if (!metaFile.renameTo(metaTempFile)) {
				return false;
			}
			if (!dataFile.renameTo(dataTempFile)) {
				metaTempFile.renameTo(metaFile);
				return false;
			}
			
			try {
				metaFile.createNewFile();
				dataFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Integer deletedPoints = recreateMetaAndDataFile(startTime, endTime, metaFile, dataFile, dataTempFile, markerList, keySerializer);
			// Null means the copy failed part way, so the partial new files are dropped and the
			// _tmp originals renamed back.
			if (deletedPoints == null) {
				metaFile.delete();
				dataFile.delete();
				metaTempFile.renameTo(metaFile);
				dataTempFile.renameTo(dataFile);
				return false;
			}
						
			metaTempFile.delete();
			dataTempFile.delete();
			
			System.out.println("Total Deleted Points from file [" + dataFile.getAbsolutePath() + "] = " + deletedPoints);
		} catch (FileNotFoundException e) {	
		} catch (IOException e) {
			// A metadata file that cannot be read whole is left as it is, with its data file.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Entries are split on semicolons and trimmed; blank entries and those DiskMarker.toObject
	 * returns as null are dropped, so " a; ;b;" passes only a and b to parsing. Null or blank
	 * metadata gives an empty list.
	 */
	static List<RubixDiskStoreFacade.DiskMarker> deserializeMetadata(String metadata, RubixCache.CacheKeySerializer keySerializer) {
		List<RubixDiskStoreFacade.DiskMarker> markerList = new LinkedList<RubixDiskStoreFacade.DiskMarker>();
		if (metadata != null) {
			metadata = metadata.trim();
		}
		if (StringUtils.isEmpty(metadata)) {
			return markerList;
		}
		for (String entry : metadata.split(";")) {
			if (entry != null) {
				entry = entry.trim();
			}
			if (StringUtils.isEmpty(entry)) {
				continue;
			}
			RubixDiskStoreFacade.DiskMarker marker = RubixDiskStoreFacade.DiskMarker.toObject(entry, keySerializer);
			if (marker != null) {
				markerList.add(marker);
			}
		}
		return markerList;
	}

	/**
	 * The file is a sequence of writeUTF records, concatenated in order. A missing, truncated or
	 * unreadable file throws, so no caller works on part of it.
	 */
	static String getFileContent(File file) throws IOException {
		RandomAccessFile tupleFile = new RandomAccessFile(file, "r");
		StringBuilder sb = new StringBuilder();
		try {
			while (tupleFile.getFilePointer() < tupleFile.length()) {
				sb.append(tupleFile.readUTF());
			}
		} finally {
			try {
				tupleFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// Copies every entry outside [startTime, endTime] from the temp data file into the new files
	private static Integer recreateMetaAndDataFile(Long startTime, Long endTime,
			File metaFile, File dataFile, File dataTempFile,  List<RubixDiskStoreFacade.DiskMarker> markerList, RubixCache.CacheKeySerializer keySerializer) {
		int deletedPoints = 0;
		byte[] buffer;
		RandomAccessFile tempFileHandler = null;
		RandomAccessFile dataFileHandler = null;
		RandomAccessFile metaDataFileHandler = null;
		try {
         
			tempFileHandler = new RandomAccessFile(dataTempFile, "r");
			dataFileHandler = new RandomAccessFile(dataFile, "rw");
			metaDataFileHandler = new RandomAccessFile(metaFile, "rw");
			for (RubixDiskStoreFacade.DiskMarker marker : markerList) {
				try {
					// Only LevelTimestamp and Long keys give a time; any other key leaves time
					// null, the comparison below then throws on unboxing, and the method returns
					// null so the caller restores the originals.
					Long time = null;
					if(marker.getKey() instanceof LevelTimestamp)
						time = ((LevelTimestamp)marker.getKey()).getTime();
					else if(marker.getKey() instanceof Long) {
						time = (Long)marker.getKey();
					}
					// Both bounds are inclusive: with range 150 to 300, points at 150 and at 300
					// are dropped and counted.
					if(time <= endTime && time >= startTime) {
						deletedPoints++;
						continue;
					}
					buffer = new byte[marker.getLength().intValue()];
					try {
						tempFileHandler.seek(marker.getOffset());
						tempFileHandler.readFully(buffer);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					// Each kept point is appended at the current end of the new data file, so kept
					// lengths 10 and 5 get new offsets 0 and 10, and its metadata record carries
					// that new offset.
					long offset = dataFileHandler.length();
					long length  = buffer.length;
					
					RubixDiskStoreFacade.DiskMarker tempMarker = new RubixDiskStoreFacade.DiskMarker(marker.getKey(), offset, length);
					metaDataFileHandler.seek(metaDataFileHandler.length());
					metaDataFileHandler.writeUTF(tempMarker.toString(keySerializer) + ";");
					
					dataFileHandler.seek(offset);
					dataFileHandler.write(buffer, 0 , (int)length);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (tempFileHandler != null)
					tempFileHandler.close();
				if (dataFileHandler != null)
					dataFileHandler.close();
				if (metaDataFileHandler != null)
					metaDataFileHandler.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return deletedPoints;
	}

	// Tree keys contain a comma, point keys do not
	static RubixCache.CacheKeySerializer detectKeySerializer(String metadata) {
		if (metadata != null) {
			metadata = metadata.trim();
		}
		if (StringUtils.isEmpty(metadata)) {
			return null;
		}
		for (String entry : metadata.split(";")) {
			if (entry != null) {
				entry = entry.trim();
			}
			if (StringUtils.isEmpty(entry)) {
				continue;
			}
			return (entry.indexOf(",") >= 0) ? new TreeRubixCache.TreeRubixCacheKeySerializer()
					: new PointRubixCache.PointRubixCacheKeySerializer();
		}
		return null;
	}

	private static class TimeInterval {
		Long startTime;
		Long endTime;

		TimeInterval(Long startTime, Long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public Long getStartTime() {
			return startTime;
		}

		public Long getEndTime() {
			return endTime;
		}

		/**
		 * A data file name such as abc_100_200 must split into exactly three tokens, else null; a
		 * non-numeric second or third token throws NumberFormatException.
		 */
		public static TimeInterval getInterval(String fileName) {
			String[] tokens = fileName.split("_");
			if(tokens.length != 3) {
				return null;
			}
			Long startTime = Long.parseLong(tokens[1]);
			Long endTime = Long.parseLong(tokens[2]);
			return new TimeInterval(startTime, endTime);
		}

		public boolean intervalLieInside(TimeInterval timeInterval) {
			if (startTime <= timeInterval.startTime
					&& endTime >= timeInterval.endTime) {
				return true;
			}
			return false;
		}
	}

}
