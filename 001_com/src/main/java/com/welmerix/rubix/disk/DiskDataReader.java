/*
 * Dumps one data file and its _Meta companion as readable records: the first output line holds the
 * start and end times from the data file name, then each metadata marker becomes a line of the
 * form >timestamp;offset;length; followed by the raw bytes it points to. Parsing of the metadata
 * is shared with DiskCleanupTask, so both tools read the same format.
 */
package com.welmerix.rubix.disk;

import com.welmerix.rubix.cache.RubixCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class DiskDataReader {
	
	private static final String DELIMITER = ";";

	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("Invalid Command. Please use below format to invoke this reader\n"
					+ "java -cp rubix.jar:commons-lang-2.4.jar com.welmerix.rubix.disk.DiskDataReader"
					+ " input_file_path output_file_path");

			return;
		}
		BufferedOutputStream bo = null;
		try {
			File inputDataFile = new File(args[0]);
			File inputMetaFile = new File(args[0] + "_Meta");
			File outputFile = new File(args[1]);
			// The output is cleared and opened before the input checks, so a rejected input still
			// leaves an empty output file.
			outputFile.delete();
			bo = new BufferedOutputStream(new FileOutputStream(outputFile));
			if ( inputDataFile.isDirectory() || inputMetaFile.isDirectory() ) {
				System.out.println("Wrong file Name passed " + inputDataFile.getAbsolutePath());
				return;
			}
			String fileNameString = inputDataFile.getName();
			String[] tokens = fileNameString.split("_");
			if (tokens.length != 3) {
				System.out.println("Wrong file Name passed " + inputDataFile.getAbsolutePath());
				return;
			}
			String metadata = DiskCleanupTask.getFileContent(inputMetaFile);
			RubixCache.CacheKeySerializer keySerializer = DiskCleanupTask.detectKeySerializer(metadata);
			// For input abc_100_200 the first line is 100;200.
			String topEntry = tokens[1] + DELIMITER + tokens[2] +  "\n";
			bo.write(topEntry.getBytes());
			List<RubixDiskStoreFacade.DiskMarker> markerList = DiskCleanupTask.deserializeMetadata(metadata,keySerializer);
			for(RubixDiskStoreFacade.DiskMarker marker: markerList) {
				// Markers exist only for non-blank metadata, so a null serializer from empty
				// metadata is never reached here.
				Long timeStamp = keySerializer.getTimeStamp(marker.getKey());
				Long offset = marker.getOffset();
				Long length = marker.getLength();
				byte[] data = getDataForTimestamp(inputDataFile, marker);
				StringBuilder sb = new StringBuilder();
				sb.append(">");
				sb.append(timeStamp.toString());
				sb.append(DELIMITER);
				sb.append(offset.toString());
				sb.append(DELIMITER);
				sb.append(length.toString());
				sb.append(DELIMITER);
				byte[] metaDataByte = sb.toString().getBytes();
				// The header and the point's bytes are joined in one array so they go out in a
				// single write.
				byte[] totalByte = new byte[data.length + metaDataByte.length];
				int i = 0;
				
				for( i = 0; i < metaDataByte.length; i++) {
					totalByte[i] = metaDataByte[i];
				}
				for(; i < totalByte.length; i++ ) {
					totalByte[i] = data[i - metaDataByte.length];
				}
				bo.write(totalByte);
				bo.write("\n".getBytes());
			}
			bo.flush();
			bo.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bo != null) {
				try {
					bo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the data file again for each marker; on any read failure it returns an empty array, so
	 * that point's line carries only its header.
	 */
	private static byte[] getDataForTimestamp(File inputDataFile, RubixDiskStoreFacade.DiskMarker marker) {
		byte[] buffer;
		RandomAccessFile fileHandler = null;
		try {
			fileHandler = new RandomAccessFile(inputDataFile, "r");
			buffer = new byte[marker.getLength().intValue()];
			fileHandler.seek(marker.getOffset());
			fileHandler.readFully(buffer);
			return buffer;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileHandler != null) {
					fileHandler.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new byte[0];

	}
}
