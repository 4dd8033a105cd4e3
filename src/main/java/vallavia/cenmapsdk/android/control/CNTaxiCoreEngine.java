/*
 * Shows taxi heat-map tiles over the map, keeping decoded tiles in a bounded memory cache and
 * their image files in a flash directory whose order is saved to an access-info file. Call init
 * first: it loads the saved records and reconciles them with the files on disk. requestLocMap then
 * rebuilds the tile set for the current view and fills each tile first from memory, then from
 * flash. Tiles still empty are meant to be fetched from getTileMapURL, turned into bitmaps by
 * saveMapTile and handed to updateMapTile. Both caches keep the most recently used tile at index 0
 * and evict from the tail, and destory writes the flash order back.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.control.CNMapCoreEngine.TileMap;
import vallavia.cenmapsdk.android.control.CNMapCoreEngine.TileMapID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CNTaxiCoreEngine
{
	/**
	 * Static and settable through setAnnoteAPI, so one call changes it for every engine instance.
	 */
	private static String ANNOTE_API_URL = "http://tiles.example/anno/";
	static void setAnnoteAPI(String apiURL)
	{
		ANNOTE_API_URL = apiURL;
	}
	
	/**
	 * If the cache directory is new, it is only created and both caches start empty. An info file
	 * larger than CACHE_MAP_TILE_BYTE_SIZE is read into a fresh array; smaller ones reuse the map
	 * engine's shared buffer.
	 */
	int init(String strAppDataDir)
	{
		CNMapCoreEngine map_core_engine = CNManager.getMgr().getMapMgr().mMapEngine;
		
		mTmpBmpBuf = map_core_engine.getTmpBuffer();
		
		mStrAppDataDir = strAppDataDir;
		
		// The engine's shared buffer must be taken before any file work below, because both the
		// read here and later flash loads write into it.
		String strDir = String.format("%s/%s/",mStrAppDataDir,MAP_CACHE_DIR_NAME);
		File root_dir = new File(strDir);
		if(!root_dir.exists())
		{
			root_dir.mkdir();
		}
		else
		{
			String strFileName = String.format("%s/%s/%s",mStrAppDataDir,MAP_CACHE_DIR_NAME,MAP_CACHE_ACC_INFO_FILE_NAME);
	        try 
	        {
				File hFile = new File(strFileName);
				if(hFile.exists())
				{
					FileInputStream file_stream = new FileInputStream(strFileName);
					int nFileSize = file_stream.available();
					
					byte[] tmpBuf = null;
					
					if(nFileSize > CACHE_MAP_TILE_BYTE_SIZE)//超
						tmpBuf = new byte[file_stream.available()];
					else
					{
						// clear only resets the buffer position; array() hands back the backing
						// array, which still holds old bytes past nFileSize.
						mTmpBmpBuf.clear();
						tmpBuf = mTmpBmpBuf.array();
					}
					
			        file_stream.read(tmpBuf, 0, nFileSize);
			        file_stream.close();
			        loadFlashTileMapInfo(tmpBuf, nFileSize);
				}
			}
	        catch (Exception e) 
			{
	        	e.printStackTrace();
			}
			
			//加载所有的缓存的图片
			String []fileNames = root_dir.list();
			
			filterFlashCache(fileNames);//去掉不在缓存记录中图片存储信息的缓存图片,去掉记载但不存在缓存图片的缓存信息，判断缓存图片是否并且加入到记载图片缓存信息
		}
		
		return 0;
	}
	
	/**
	 * Only the access records are saved; tile files stay on flash for the next init.
	 */
	int destory()
	{
		saveFlashTileMapInfo();
		return 0;
	}
	
	int start()
	{
		return 0;
	}
	
	int stop()
	{
		return 0;
	}	
	
	/**
	 * Order matters: the flash step skips any tile whose bitmap the memory step already set.
	 */
	int requestLocMap()
	{
		mCurTileMaps.clear();
		calcRequestTile();
		loadMemoryCache();
		loadFlashCache();
		
		return 0;
	}
	
	int removeLayer()
	{
		mCurTileMaps.clear();
		return 0;
	}
	
	/**
	 * Only the in-memory lists and map are emptied; files and the info file on flash stay, and
	 * mCurTileMaps keeps its current bitmaps.
	 */
	public void clearCache()
	{
		mTileMapFlashCache.clear();
		mTileMapMemorySortIDs = new ArrayList<TileMapID>(MAX_TILE_MAP_COUNT);
		mTileMapMemroyCache.clear();
	}
	
	TileMap getTileMap(CNMapCoreEngine.TileMapID idTile)
	{
		return mCurTileMaps.get(idTile);
	}	
	
	boolean isTileMapHasCache(TileMapID tileID)
	{
		TileMap tileMap = mCurTileMaps.get(tileID);
		return tileMap != null && tileMap.mBitmap != null;
	}
	
	String getTileMapURL(TileMapID tileID)//生成瓦片的请求地址，缩放级不在12~16时返回null
	{
		String tileUrl=null;
		if(tileID.mScaleNo>11&& tileID.mScaleNo<17){
		tileUrl =CNCommon.server("http://tiles.example:40880/HeatMapService/Main?level="+tileID.mScaleNo+"&tileX="
		+tileID.mX+"&tileY="+tileID.mY);
		Log.v("zc", "taxi url is "+tileUrl);
		}
		
		return tileUrl;
	}
	
	/**
	 * Returns 2 and stores nothing if the tile is already recorded on flash; otherwise it caches
	 * the bitmap in memory, records the flash file if it exists, and points the visible tile at
	 * the cached bitmap before returning 0.
	 */
	int updateMapTile(TileMapID tileID,Bitmap bitmap,String tileSN)
	{
		int i = 0;
		
		for(i = 0 ; i < mTileMapFlashCache.size() ; i++)
		{
			if(tileID.equals(mTileMapFlashCache.get(i)))
				break ;
		}
		
		if(i != mTileMapFlashCache.size())//在需要更新的容器中找到相应的标记
			return 2;
		
		addTileMapToMemory(tileID,bitmap);
		addTileMapToFlash(tileID);
		
		TileMap tile_map = mCurTileMaps.get(tileID);
		
		if(tile_map != null)
			tile_map.mBitmap = mTileMapMemroyCache.get(tileID);
		
		return 0;
	}
	
	/**
	 * Returns null when the bytes do not decode. Otherwise it returns a new 256x256 transparent
	 * copy, and the decoded bitmap is always recycled in finally. The raw bytes are written to
	 * flash only when no file for this tile exists yet, and a write failure is silently ignored.
	 */
	synchronized Bitmap saveMapTile(TileMapID tileID,byte[] bit_buf,int bit_buf_len,String strTag)
	{
		Bitmap bit_map = null;
		Bitmap tileBitmap = null;
		try
		{
			bit_map = BitmapFactory.decodeByteArray(bit_buf, 0, bit_buf_len);
			
			if(bit_map == null)
				return null;
			
			String strName = String.format("%s/%s/",mStrAppDataDir,MAP_CACHE_DIR_NAME);
			strName += convertTileMapIDToFileName(tileID);
			
			
			File hFile = new File(strName);

			//把解码的图片绘制到一张新建的透明瓦片上
			tileBitmap = Bitmap.createBitmap(256, 256,Bitmap.Config.ARGB_4444);
			tileBitmap.eraseColor(Color.argb(0, 0, 0, 0));
			Canvas screen_canvas = new Canvas(tileBitmap);
			
			screen_canvas.drawBitmap(bit_map,0,0,null);
			
			try
			{
				if(!hFile.exists())//不存在就把该图片的数据写入文件
				{
					hFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(hFile);
					fos.write(bit_buf, 0, bit_buf_len);
					fos.close();
				}
			}
			catch(Exception ex)
			{
			}

		}
		catch (Exception ex)
		{
			if(tileBitmap!=null){
				tileBitmap.recycle();
				tileBitmap=null;
			}
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if(bit_map!=null){
				bit_map.recycle();
				bit_map=null;
			}
		}
		return tileBitmap;
	}
	
	/**
	 * Example: "14_13490_6203.png" gives scale 14, x 13490, y 6203. It returns null without two
	 * underscores or without a dot after the second one; a non-numeric field throws
	 * NumberFormatException to the caller.
	 */
	private TileMapID convertFileNameToTileMapID(String strFileName)
	{
		// 文件的格式为：缩放级_x坐标_y坐标.png
    	int first_token_index = strFileName.indexOf("_");
    	int second_token_index = -1;

    	TileMapID tileID = null;
    	String strToken = null;
    	
    	if(first_token_index != -1)
    	{
    		second_token_index = strFileName.indexOf("_",first_token_index + 1);
    	}
    	
    	if(second_token_index != -1)
    	{
    		int png_index = strFileName.indexOf(".",second_token_index);
    		
    		//　如果没有找到“.”，那么这个文件名字不对，放弃
    		if(png_index != -1)//xy坐标+缩放等级存在
    		{
    			tileID   = new TileMapID();
    			strToken = strFileName.substring(0,first_token_index);
    			tileID.mScaleNo = Integer.parseInt(strToken);
    			strToken = strFileName.substring(first_token_index + 1,second_token_index);
    			tileID.mX = Integer.parseInt(strToken);
    			strToken = strFileName.substring(second_token_index + 1,png_index);
    			tileID.mY = Integer.parseInt(strToken);
    			
    		}
    			
    	}    
		
		return tileID;
	}
	
	/**
	 * Inverse of convertFileNameToTileMapID: scale 14, x 13490, y 6203 becomes
	 * "14_13490_6203.png".
	 */
	private String convertTileMapIDToFileName(TileMapID tileID)
	{
		String strFileName = String.format("%d_%d_%d",tileID.mScaleNo,tileID.mX,tileID.mY);
		
		strFileName += MAP_CACHE_MAP_POSTFIX;
		
		return strFileName;
	}
	
	/**
	 * Each record is 12 bytes: scale, x and y as 4-byte ints. A trailing partial record is
	 * skipped, so 40 bytes give 3 records. File order is kept, most recent first as saved.
	 */
	private void loadFlashTileMapInfo(byte[] tmpBuf,int nBufSize)
	{
		mTileMapFlashCache.clear();
		
		int nPos = 0;		
		int nTileMapNum = nBufSize / 12;
		// Rounds down to whole records, so the loop never indexes past the last complete 12-byte
		// record.
		nBufSize = nTileMapNum * 12;//取整
		while(nPos < nBufSize)
		{
			TileMapID tileID = new TileMapID();
			
			tileID.mScaleNo = CNCommon.byteToint(tmpBuf[nPos],tmpBuf[nPos + 1],tmpBuf[nPos + 2],tmpBuf[nPos + 3]);
			nPos += 4;
			
			tileID.mX = CNCommon.byteToint(tmpBuf[nPos],tmpBuf[nPos + 1],tmpBuf[nPos + 2],tmpBuf[nPos + 3]);
			nPos += 4;
			
			tileID.mY = CNCommon.byteToint(tmpBuf[nPos],tmpBuf[nPos + 1],tmpBuf[nPos + 2],tmpBuf[nPos + 3]);
			nPos += 4;
			
			mTileMapFlashCache.add(tileID);
		}
	}
	
	/**
	 * First drops each record whose file is not in the listing, then appends a record for each png
	 * file with no record, while under MAX_FLASH_TILE_MAP_COUNT. Beyond that cap the unrecorded
	 * file is deleted instead.
	 */
	private void filterFlashCache(String[] fileNames)
	{
		int nMapFlashCacheSize = mTileMapFlashCache.size();
		int i = 0;
		int j = 0;
		
		String strFileName = null;
		
		for(i = 0; i < nMapFlashCacheSize ; i++)
		{
			strFileName = convertTileMapIDToFileName(mTileMapFlashCache.get(i));
			
			for(j = 0 ; j < fileNames.length ; j++)
			{
				if(fileNames[j].equals(strFileName))//在加载的缓存图片中找到这个标示信息
					break;
			}
			
			if(j == fileNames.length)//没有找到这个信息
			{
				mTileMapFlashCache.remove(i);
				
				// Removing shifts the next record into index i, so i and the size are stepped back
				// to check it too.
				i--;
				nMapFlashCacheSize--;				
			}
		}
		
		nMapFlashCacheSize = mTileMapFlashCache.size();
		String strFilePath = null;
		TileMapID tileID = null;
		File hFile = null;
		FileInputStream file_stream = null;
		int nFileSize = 0;
									
		for(i = 0 ; i < fileNames.length ; i++)
		{
			//找到有存在的缓存图片，但是没有被加入到标示信息中去,进行添加
			if(fileNames[i].indexOf(MAP_CACHE_MAP_POSTFIX) != -1)
			{
				try
				{					
					strFilePath = String.format("%s/%s/%s",mStrAppDataDir,MAP_CACHE_DIR_NAME,fileNames[i]);
					
					hFile = new File(strFilePath);
					if(hFile.isFile())//一般都会是文件
					{
						file_stream = new FileInputStream(strFilePath);
						nFileSize = file_stream.available();
						file_stream.close();
///////////////////////////////////////////////////////////第二次认证
						  tileID = convertFileNameToTileMapID(fileNames[i]);
						  // Only the records that survived the first pass are compared; the ones
						  // appended in this loop come from distinct file names, so they cannot
						  // match.
						  for(j = 0 ; j < nMapFlashCacheSize ; j++)
						  {
							  if(tileID.equals(mTileMapFlashCache.get(j)))
								  break;
						  }
						  
						  if(j == nMapFlashCacheSize)//还是没有找到
						  {
							  if(mTileMapFlashCache.size() < MAX_FLASH_TILE_MAP_COUNT)
							  {
								  mTileMapFlashCache.add(mTileMapFlashCache.size(),tileID);
							  }
							  else//遇到删除的问题
							  {
								  hFile.delete();//直接删除
							  }
						  }
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes one 12-byte record (scale, x, y) per flash entry in list order, so index 0 is the
	 * first record. At the 1024-entry cap that is 12288 bytes, under the 131072-byte limit, so the
	 * shared buffer is used.
	 */
	private void saveFlashTileMapInfo()
	{
		int nBufSize = mTileMapFlashCache.size() * 12;
		byte[] tmpBuf = null;

		if(nBufSize > CACHE_MAP_TILE_BYTE_SIZE)
			tmpBuf = new byte[nBufSize];
		else
		{
			mTmpBmpBuf.clear();
			tmpBuf = mTmpBmpBuf.array();
		}	
		
		String strFileName = String.format("%s/%s/%s",
		mStrAppDataDir,MAP_CACHE_DIR_NAME,MAP_CACHE_ACC_INFO_FILE_NAME);

		try 
		{		
			File hFile = new File(strFileName);
			// FileOutputStream truncates an existing file, so old records beyond the new count do
			// not remain.
			hFile.createNewFile();
			FileOutputStream iostream = new FileOutputStream(strFileName);
				
			int   i = 0;
			int   nOff = 0;
			TileMapID tileID = null;
			
			while(i < nBufSize)
			{
				tileID = mTileMapFlashCache.get(nOff);
				CNCommon.intTobyte(tileID.mScaleNo, tmpBuf, i);
				i += 4;
				
				CNCommon.intTobyte(tileID.mX, tmpBuf, i);
				i += 4;
				
				CNCommon.intTobyte(tileID.mY, tmpBuf, i);
				i += 4;
				nOff++;
			}
			
			iostream.write(tmpBuf, 0, nBufSize);
			iostream.close();			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Below MIN_SCALE_NO it returns at once, leaving mCurTileMaps empty after requestLocMap's
	 * clear. Each visible tile gets an entry with a screen position and a null bitmap for the
	 * cache steps to fill.
	 */
	private void calcRequestTile()
	{
		CNMapCoreEngine map_core_engine = CNManager.getMgr().getMapMgr().mMapEngine;
		
		if(map_core_engine.mScale < MIN_SCALE_NO)
			return;
		ArrayList<Point> request_tile_list = CNMapCoreEngine.getTileList(CNMapCoreEngine.
				convertE62LonLat(map_core_engine.mCenterPos),map_core_engine.mScale,map_core_engine.mScreenW,
				map_core_engine.mScreenH,map_core_engine.mCenter_x,map_core_engine.mCenter_y);
		
		int nTileNum = request_tile_list.size();
		
		int i = 0;
		
		//生成当前显示的瓦片
		for(i = 0 ; i < nTileNum ; i++)
		{
			Point ptTileXY = request_tile_list.get(i);
			TileMapID tileID = new TileMapID();
			TileMap   tileMap = new TileMap();
			tileID.mScaleNo = map_core_engine.mScale;
			tileID.mX = ptTileXY.x;
			tileID.mY = ptTileXY.y;
			tileMap.mBitmap = null;
			tileMap.mScrPos = CNMapCoreEngine.getTileDrawPosInScreen(CNMapCoreEngine.
					convertE62LonLat(map_core_engine.mCenterPos),
					ptTileXY,map_core_engine.mScale,map_core_engine.mCenter_x,map_core_engine.mCenter_y);
			mCurTileMaps.put(tileID, tileMap);
		}	
		
		Log.v("zc", "计算图片个数"+mCurTileMaps.size());
	}
	
	/**
	 * Move-to-front: with [A,B,C], marking C shifts B then A one slot back and gives [C,A,B]. An
	 * ID not yet present is inserted at index 0, because the loop then ends with i equal to the
	 * size.
	 */
	private void markMemroyCache(TileMapID tileMapID)//添加/更新需要显示的图片对应的缓存信息
	{
		int i = 0;
		int j = 0;
		int nSortCount = mTileMapMemorySortIDs.size();
		
		for(i = 0 ; i < nSortCount ; i++)
		{
			if(mTileMapMemorySortIDs.get(i).equals(tileMapID))//找到后移到最前面
			{
				for(j = i - 1 ; j >= 0 ; j--)
				{
					mTileMapMemorySortIDs.set(j + 1, mTileMapMemorySortIDs.get(j));
				}
				
				mTileMapMemorySortIDs.set(0, tileMapID);
				
				break;
			}
		}
		
		if(i == mTileMapMemorySortIDs.size())//新加入的id
		{
			mTileMapMemorySortIDs.add(0, tileMapID);
		}
	}	
	
	/**
	 * Same move-to-front as markMemroyCache, applied to the flash record list that
	 * saveFlashTileMapInfo writes out.
	 */
	private void markFlashCache(TileMapID tileMapID)//添加/更新需要显示的图片对应的缓存信息
	{
		int i = 0;
		int j = 0;
		int nSortCount = mTileMapFlashCache.size();
		
		for(i = 0 ; i < nSortCount ; i++)
		{
			if(mTileMapFlashCache.get(i).equals(tileMapID))
			{
				for(j = i - 1 ; j >= 0 ; j--)
				{
					mTileMapFlashCache.set(j + 1, mTileMapFlashCache.get(j));
				}
				
				mTileMapFlashCache.set(0, tileMapID);
				
				break;
			}
		}
		
		if(i == mTileMapFlashCache.size())//新加入的id
		{
			mTileMapFlashCache.add(0, tileMapID);
		}
		
	}

	/**
	 * Lookups use freshly built IDs, so hits depend on TileMapID's equals and hashCode. A hit is
	 * moved to the front of both the memory and flash orders.
	 */
	private void loadMemoryCache()//检查当前显示的图片是否有缓存
	{
		Iterator<TileMapID> iterator = mCurTileMaps.keySet().iterator();//得到所有的元素
		TileMapID mapID;
		TileMap   tileMap = null;

		while(iterator.hasNext())
		{
			mapID = iterator.next();
			tileMap = mCurTileMaps.get(mapID);

			if (tileMap == null || mapID == null)
				continue;

			tileMap.mBitmap = mTileMapMemroyCache.get(mapID);

			if (tileMap.mBitmap != null)//内存存在就将其放到最新的位置
			{
				Log.v("zc", "这个图片内存中有");
				markMemroyCache(mapID);
				markFlashCache(mapID);
			}
		}
	}
	
	/**
	 * For each tile still without a bitmap, it reads the flash file into the shared buffer,
	 * decodes it, and draws it onto a 256x256 transparent bitmap. That bitmap goes into the memory
	 * cache at the front. The first I/O or decode failure for a tile ends the search for that
	 * tile.
	 */
	private void loadFlashCache()
	{
		Iterator<TileMapID> iterator = mCurTileMaps.keySet().iterator();
		TileMapID mapID;
		TileMap   tileMap = null;
		
		int i = 0;
		while (iterator.hasNext())
		{
			mapID = iterator.next();
			tileMap = mCurTileMaps.get(mapID);

			if (tileMap == null ||tileMap.mBitmap != null)
				continue;

			for (i = 0; i < mTileMapFlashCache.size(); i++)//当前显示的图片不在内存缓存，寻找闪存(每个位置的图片都是不同的)缓存图片
			{
				if (mTileMapFlashCache.get(i).equals(mapID))
				{
					// 先到Flash里面去找到
					String strFileName = String.format("%s/%s/", mStrAppDataDir, MAP_CACHE_DIR_NAME);
					strFileName = strFileName + convertTileMapIDToFileName(mapID);

					try
					{
						mTmpBmpBuf.clear();
						FileInputStream iostream = new FileInputStream(strFileName);
						int nFileSize = iostream.available();
						iostream.read(mTmpBmpBuf.array(), 0, nFileSize);//先读取缓存图片
						iostream.close();
						// 先检查是不用淘汰内存中的数据
						Bitmap newBitmap = null;
						Bitmap tileBitmap = null;

						// When memory is full, the least recent tile is evicted and its Bitmap
						// object is erased and reused as the drawing surface, so no new bitmap is
						// allocated.
						if(mTileMapMemroyCache.size() >= MAX_TILE_MAP_COUNT)
						{
							// 淘汰一个进行缓存
							int nRemoveIndex = mTileMapMemorySortIDs.size() - 1;//删除最后一个
							TileMapID removeMapID = mTileMapMemorySortIDs.get(nRemoveIndex);

							newBitmap = mTileMapMemroyCache.get(removeMapID);

							mTileMapMemroyCache.remove(removeMapID);
							mTileMapMemorySortIDs.remove(nRemoveIndex);
						}
						else
							newBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);

						newBitmap.eraseColor(Color.argb(0, 0, 0, 0));

						// Only the position is reset; the bytes read above are still in the array
						// for decoding.
						mTmpBmpBuf.clear();
						tileBitmap = BitmapFactory.decodeByteArray(mTmpBmpBuf.array(), 0, nFileSize);
						Canvas screen_canvas = new Canvas(newBitmap);
						screen_canvas.drawBitmap(tileBitmap, 0, 0, null);
						tileBitmap.recycle();
						tileBitmap = null;

						tileMap.mBitmap = newBitmap;
						mTileMapMemroyCache.put(mapID, newBitmap);
						// Added directly at the front rather than through markMemroyCache, because
						// this ID was not in memory before, as its lookup in loadMemoryCache
						// returned null.
						mTileMapMemorySortIDs.add(0, mapID);
						markFlashCache(mapID);//把闪存中的记录移到最前面
						break;
					} catch (Exception ex)
					{
						ex.printStackTrace();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A record is added only when saveMapTile has already written the file. At the cap, the oldest
	 * record and its file are removed before the new ID moves to the front.
	 */
	private void addTileMapToFlash(TileMapID tileID)
	{
		String strTmpFileName = String.format("%s/%s/",mStrAppDataDir,MAP_CACHE_DIR_NAME);
		strTmpFileName += convertTileMapIDToFileName(tileID);
		
		File hFile = new File(strTmpFileName);
		if(hFile.exists())
		{
			if(mTileMapFlashCache.size() >= MAX_FLASH_TILE_MAP_COUNT)
			{
				// 先删除
				int nFileDelIndex = mTileMapFlashCache.size() - 1;
				TileMapID deleteID = mTileMapFlashCache.get(nFileDelIndex);
														
				mTileMapFlashCache.remove(nFileDelIndex);
				
				String strFileName = String.format("%s/%s/",mStrAppDataDir,MAP_CACHE_DIR_NAME);
				strFileName += convertTileMapIDToFileName(deleteID);	
				
				File deleteFile = new File(strFileName);
				deleteFile.delete();
			}
			
			markFlashCache(tileID);
		}	
	}
	
	/**
	 * When full, it evicts the least recent ID from both the order list and the map before
	 * inserting, keeping the two in step.
	 */
	private void addTileMapToMemory(TileMapID tileID,Bitmap tileBitmap)
	{
		int nTileCount = mTileMapMemroyCache.size();
		if(nTileCount >= MAX_TILE_MAP_COUNT)
		{
			int index = mTileMapMemorySortIDs.size() - 1;
			TileMapID deleteID = mTileMapMemorySortIDs.get(index);
			mTileMapMemorySortIDs.remove(index);
			mTileMapMemroyCache.remove(deleteID);			
		}

		mTileMapMemroyCache.put(tileID, tileBitmap);
		markMemroyCache(tileID);
	}	
	
	/**
	 * Threshold for using a fresh array instead of the map engine's shared buffer when reading or
	 * writing the info file.
	 */
	private static final int CACHE_MAP_TILE_BYTE_SIZE  = 128 * 1024;//缓存图片整体大小
	private static final int FLASH_SAVE_MAP_TILE_COUNT = 1024;//保存图片数量
	private final static int MAX_FLASH_TILE_MAP_COUNT = FLASH_SAVE_MAP_TILE_COUNT;
	/**
	 * Memory-cache capacity; public and non-final, and read at each eviction check.
	 */
	public  static int MAX_TILE_MAP_COUNT = 0;
	private static final String MAP_CACHE_MAP_POSTFIX  = ".png";
	private static final String MAP_CACHE_DIR_NAME          = "taxidatacache";//图片缓存
	private static final String MAP_CACHE_ACC_INFO_FILE_NAME = "taxidatatileaccess.info";//标示信息
	private String mStrAppDataDir = null;//系统缓存路径
	
	/**
	 * IDs whose tile files are on flash, most recent at index 0; mirrored by the access-info file.
	 */
	private ArrayList<TileMapID> mTileMapFlashCache     = new ArrayList<TileMapID>(MAX_FLASH_TILE_MAP_COUNT);
	/**
	 * Recency order of the keys of mTileMapMemroyCache; the tail is the next eviction.
	 */
	private ArrayList<TileMapID> mTileMapMemorySortIDs  = new ArrayList<TileMapID>(MAX_TILE_MAP_COUNT);//最大最近顺序的内存预备缓存
	private Map<TileMapID,Bitmap> mTileMapMemroyCache = new HashMap<TileMapID, Bitmap>();
	/**
	 * Tiles for the current view, rebuilt by each requestLocMap; getTileMap and isTileMapHasCache
	 * read it.
	 */
	public  Map<TileMapID,TileMap> mCurTileMaps = new HashMap<TileMapID,TileMap>();
	private Iterator<TileMapID> mIterCurMapTile= null;
	/**
	 * Borrowed from the map engine in init, and shared by info-file I/O and flash tile reads.
	 */
	private ByteBuffer mTmpBmpBuf = null;
	CNTaxiCoreEngine()
	{
		
	}
	
	static final int MIN_SCALE_NO = 12;
	static final int MAX_SCALE_NO = 16;
}
