package com.welmerix.launchboard.service;

import com.welmerix.launchboard.vo.StringByteArrayVO;
import com.welmerix.launchboard.vo.StringStringVO;

import java.util.List;

/*
 * One stop place for launch board persistence.
 * 
 */
public interface ILaunchBoardService {

	/**
	 * Give a list of all universal boards along with their ids.
	 * 
	 * @return
	 */
	public List<StringStringVO> getUniversalBoardKeys();

	/**
	 * Give a list of all boards specific to the user along with their ids.
	 * 
	 * @param userName
	 * @return
	 */
	public List<StringStringVO> getUserSpecificBoardKeys(String userName);

	/**
	 * Give a list of all flows specific to the user along with their ids.
	 * 
	 * @param userName
	 * @return
	 */
	public List<StringStringVO> getUserSpecificFlowKeys(String userName);

	/**
	 * Will return details of given boards. Returned ByteArrayVO can be null if
	 * board id is invalid.
	 * 
	 * @param boardIds
	 * @return
	 */
	public List<StringByteArrayVO> getDetailOfBoards(List<String> boardIds);

	/**
	 * Will return details of given flows. Returned ByteArrayVO can be null if
	 * user flow id is invalid.
	 * 
	 * @param flowIds
	 * @return
	 */
	public List<StringByteArrayVO> getDetailOfFlows(List<String> flowIds);

	/**
	 * Save or insert a flow into database.
	 * 
	 * @param id
	 * @param displayName
	 * @param userName
	 * @param flowData
	 * @return
	 */
	public Long saveOrUpdateFlow(String id, String displayName,
			String userName, byte[] flowData);

	/**
	 * Save or insert a launch board into database.
	 * 
	 * @param id
	 * @param displayName
	 * @param userName
	 * @param isUniversal
	 * @param boardData
	 * @return
	 */
	public Long saveOrUpdateBoard(String id, String displayName,
			String userName, boolean isUniversal, byte[] boardData);

	/**
	 * Will delete the user flows with the given ids.
	 * 
	 * @param flowIds
	 */
	public void deleteFlows(List<String> flowIds);

	/**
	 * Will delete the boards with given ids.
	 * 
	 * @param boardIds
	 */
	public void deleteBoards(List<String> boardIds);
}
