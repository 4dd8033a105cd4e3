/*
 * Records every job sent, so that when the view changes, queued tile downloads for tiles that left
 * the view can be dropped while city requests stay.
 */
package vallavia.cenmapsdk.android.control;

import vallavia.cenmapsdk.android.control.CNMapCoreEngine.TileMapID;

import java.util.ArrayList;

/**
 * The traffic layer's own job runner: CNThreadMgr, plus dropping the queued jobs a new view no
 * longer needs.
 */
class CNDtmThreadMgr extends CNThreadMgr
{
	/**
	 * Jobs sent since the last prune; only removeAllMsgExceptMyDtmMapMsg shortens it.
	 */
	private ArrayList<ICNThreadMsg> mSentMsgs = new ArrayList<ICNThreadMsg>();

	@Override
	public synchronized void sendMsg(ICNThreadMsg iMsg)
	{
		// Recorded under the same lock as the prune, so a job cannot be queued without being
		// listed.
		mSentMsgs.add(iMsg);
		super.sendMsg(iMsg);
	}

	/**
	 * Removes every queued job except the city requests and the tile jobs whose id is in keepIDs.
	 * A job that already ran is not in the queue, so removing it does nothing.
	 */
	synchronized void removeAllMsgExceptMyDtmMapMsg(ArrayList<TileMapID> keepIDs)
	{
		ArrayList<ICNThreadMsg> kept = new ArrayList<ICNThreadMsg>();
		for (ICNThreadMsg msg : mSentMsgs)
		{
			// City requests are always kept; a tile job is kept when keepIDs holds an equal
			// TileMapID, because contains uses TileMapID.equals.
			if (msg instanceof CNMapMgr.MyDtmMapMsg
					|| (msg instanceof CNMapMgr.MyDtmTileMsg && keepIDs.contains(((CNMapMgr.MyDtmTileMsg) msg).mTileMapID)))
				kept.add(msg);
			else
				removeMsg(msg);
		}
		// Removed jobs are forgotten; the kept ones stay listed for the next prune.
		mSentMsgs = kept;
	}
}
