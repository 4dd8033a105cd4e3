/*
 * Runs submitted jobs on a pool of eight worker threads, each job on its own worker, through a
 * separate manager thread. sendMsg pushes a job onto a shared list and posts an empty message to
 * the manager. The manager then keeps taking the newest job and handing it to any idle worker
 * until the list is empty. A worker is marked active before it is sent its job and marks itself
 * idle after running it, which is how the manager finds free workers. init must run before any
 * send.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

class CNThreadMgr 
{
	//成员变量
	private HandlerThread[] mMsgThreads           = null;
	private MsgThreadHandler[] mMsgThreadHandlers = null;
	private HandlerThread mMsgMgrThread = null;
	private MsgMgrThreadHandler mMsgMgrThreadHandler = null;
	
	private static int THREAD_MAX_COUNT = 8;
	
	CNThreadMgr()
	{
		mMsgThreads = new HandlerThread[THREAD_MAX_COUNT];
		mMsgThreadHandlers = new MsgThreadHandler[THREAD_MAX_COUNT];
	}
	
	public int init()
	{
		int i = 0;
		
		for(i = 0 ;  i < THREAD_MAX_COUNT ; i++)
		{
			mMsgThreads[i] = new HandlerThread("vallavia_msgthread" + i);
			mMsgThreads[i].start();
			// getLooper blocks until the started thread has prepared its looper, so the handler is
			// bound to a live queue.
			mMsgThreadHandlers[i] = new MsgThreadHandler(mMsgThreads[i].getLooper());			
		}
		
		mMsgMgrThread = new HandlerThread("vallavia_msgmgrthread");
		mMsgMgrThread.start();
		mMsgMgrThreadHandler = new MsgMgrThreadHandler(mMsgMgrThread.getLooper());
		
		return 0;
	}
	
	/**
	 * quit drops messages still pending on each looper, so each worker is marked idle after it: a
	 * job handed to it later is refused and dropped, and the manager thread ends with its list.
	 */
	public int destory()
	{
		int i = 0;
		
		for(i = 0 ; i < THREAD_MAX_COUNT ; i++)
		{
			mMsgThreads[i].quit();			
			mMsgThreadHandlers[i].diableActived();
			mMsgThreads[i] = null;
		}
		
		mMsgMgrThread.quit();
		mMsgMgrThread = null;
		
		return 0;
	}
	
	public int start()
	{
		return 0;
	}
	
	public int stop()
	{
		return 0;
	}	

	public boolean removeMsg(ICNThreadMsg iMsg)
	{
		return mMsgMgrThreadHandler.removeMsg(iMsg);
	}
	
	/**
	 * Only the job goes on the list; the empty message just wakes the manager, and one wake-up may
	 * drain jobs pushed by several sends.
	 */
	public void sendMsg(ICNThreadMsg iMsg)
	{
		mMsgMgrThreadHandler.pushMsg(iMsg);
		Message msg = mMsgMgrThreadHandler.obtainMessage();
		msg.sendToTarget();
	}
	
	//内部方法，非线程安全
	protected int findIdleThread()
	{
		int i = 0;
		
		for(i = 0 ; i < THREAD_MAX_COUNT ; i++)
		{
			if(!mMsgThreadHandlers[i].isActived())
				break;
		}
		
		if(i == THREAD_MAX_COUNT)
			return -1;
		
		return i;
	}
	
	private class MsgMgrThreadHandler extends Handler
	{
		//成员变量
		private ArrayList<ICNThreadMsg> mMsgList = new ArrayList<ICNThreadMsg>();
		
		public MsgMgrThreadHandler()
		{
			
		}		
		public MsgMgrThreadHandler(Looper looper)
		{
			super(looper);
		}
		
		/**
		 * Takes from the end of the list, so jobs run newest first: after pushing A, B and C, C is
		 * dispatched before B and A.
		 */
		public synchronized ICNThreadMsg popMsg()
		{
			int nCount = mMsgList.size() - 1;
			
			if(nCount < 0)
				return null;
			
			ICNThreadMsg icnMsg = mMsgList.get(nCount);
			mMsgList.remove(nCount);
			
			return icnMsg;
		}
		
		public synchronized void pushMsg(ICNThreadMsg icnMsg)
		{
			mMsgList.add(icnMsg);
		}
		
		/**
		 * Matches by reference, and only jobs still waiting on the list can be removed; a job
		 * already handed to a worker is not affected.
		 */
		public synchronized boolean removeMsg(ICNThreadMsg iMsg)
		{
			int i = 0;
			ICNThreadMsg mymsg = null;
			
			for(i = 0 ; i < mMsgList.size() ; i++)
			{
				mymsg = mMsgList.get(i);
				if(mymsg == iMsg)
				{
					mMsgList.remove(i);
					return true;
				}
			}
			
			return false;
		}
				
		public synchronized void clearMsg()
		{
			mMsgList.clear();
		}
		
		public synchronized int getMsgCount()
		{
			return mMsgList.size();
		}
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);//这里主动调用处理该信息的父类方法
			
			int idx = 0;
			int nMsgCount = 0;
			MsgThreadHandler msgHandler = null;
			Message threadmsg = null;
			ICNThreadMsg thread_msg = null;
			
			// When every worker is busy the loop polls again at once, without waiting, until one
			// turns idle.
			while((nMsgCount = getMsgCount()) != 0)//消息队列中还有没发送完的线程，就一直发送完前面没发完的消息
			{
				idx = findIdleThread();//寻找空闲服务线程
				
				if(idx == -1)//所有服务线程都在忙时，继续循环等待
				{
					continue;
				}
				
				thread_msg = popMsg();
				
				if(thread_msg == null)
					break;
				
				//得到相应的服务线程
				msgHandler = mMsgThreadHandlers[idx];
				
				//激活服务线程
				msgHandler.enableActived();
				//设置该线程的服务信息
				msgHandler.setThreadMsg(thread_msg);
				//服务线程服务直接就只有一个线程进行
				threadmsg = msgHandler.obtainMessage();
				//放到该线程中去执行
				// A worker that has quit refuses it, and stays idle.
				if(!msgHandler.sendMessage(threadmsg))
					msgHandler.diableActived();
			}
		}
	}
	
	private class MsgThreadHandler extends Handler
	{
		//内部类
		//成员变量
		private ICNThreadMsg mThreadMsg = null;
		private boolean mActived = false;
		
		//构造函数
		public MsgThreadHandler()
		{
			mActived = false;
		}
		
		public MsgThreadHandler(Looper looper)
		{
			super(looper);
		}
		
		//成员函数
		//isActived、enableActived、diableActived、setThreadMsg，handleMessage
		public synchronized boolean isActived()
		{
			return mActived;
		}
		
		public synchronized void enableActived()
		{
			mActived = true;
		}		
		
		public synchronized void diableActived()
		{
			mActived = false;
		}		
		
		public synchronized void setThreadMsg(ICNThreadMsg msg)
		{
			mThreadMsg = msg;
		}		
		
		/**
		 * Runs the single job set by the manager, then clears it and marks the worker idle so it
		 * can be chosen again.
		 */
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			if(mThreadMsg != null)
				mThreadMsg.run();
			
			mThreadMsg = null;			
			diableActived();//失效这个线程
		}
	}
	

}
