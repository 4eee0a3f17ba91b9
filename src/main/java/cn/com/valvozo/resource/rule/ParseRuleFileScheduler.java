/*
 * Polls the rule file on a single daemon thread and reloads it through ParseRuleFile when its
 * modification time is not older than the read time kept in RuleCache. When the file is unchanged,
 * a poll may instead archive last month's files into a yyyyMM folder and, if no top-level rule
 * names that folder, append it to the rule file. When archiveFiles returns 1, the same poll
 * reloads the file. enable must be called to start polling, and disable stops it. isArchiving
 * carries the once-a-month lock between polls.
 */
package cn.com.valvozo.resource.rule;

import cn.com.valvozo.resource.ResourceGlobal;
import cn.com.valvozo.resource.entity.ResRuleBean;
import cn.com.valvozo.resource.utils.FileUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时器，定时检测规则文件是否修改，并自动重新读取规则到缓存
 * */
class ParseRuleFileScheduler implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(ParseRuleFileScheduler.class);
	private boolean enable;
	/**
	 * Set on the first archive of a month and cleared on the 20th, so archiving runs at most once
	 * during the 1st.
	 */
	private boolean isArchiving = false;
	private ScheduledExecutorService scheduledExecutorService = null;
	
	public ParseRuleFileScheduler() {
		this.enable = false;
	}

	
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * 开启轮询定时器
     */
    public void enable() {
        long interval = ResourceGlobal.getResRuleSchedulerTime();
        // The value is in seconds and serves as both the initial delay and the delay between runs;
        // 0 or 1 is rejected.
        if (interval > 1) {
            if (null == scheduledExecutorService) {
                scheduledExecutorService = createScheduledExecutorService();
            }
            scheduledExecutorService.scheduleWithFixedDelay(this, interval, interval, TimeUnit.SECONDS);
            this.enable = true;
            logger.debug("成功开启轮询定时器，清理间隔为{}秒", interval);
        }else{
        	logger.debug("开启轮询定时器，清理时间设置不合理，应大于1秒");
        }
    }

    /**
     * 关闭轮询定时器
     */
    public void disable() {
        if (null != scheduledExecutorService) {
            // shutdown cancels later periodic runs; the field is cleared so a later enable builds
            // a new executor.
            scheduledExecutorService.shutdown();
            this.scheduledExecutorService = null;
        }
        this.enable = false;
    }

    /**
     * 创建ExecutorService
     * @return ExecutorService 线程池，单线程
     */
    public ScheduledExecutorService createScheduledExecutorService() {
        return Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                // Daemon threads keep the poller from blocking JVM exit.
                thread.setDaemon(true);
                return thread;
            }
        });
    }


	@Override
	public void run() {
		//检查规则文件时间
		File file = new File(ResourceGlobal.getRuleFilepath());
		if (file.exists() == false) {
			logger.error("规则文件不存在");
			return ;
		}
		long fileTime = file.lastModified();
		// A read time later than the file time means the cache is current; equal times count as
		// modified and trigger a reload.
		if (RuleCache.getReadtime() > fileTime) {
			logger.info("规则文件没有修改");
			//判断是否需要归档文件
			if(this.archiveFiles() == 0){
				return ;
			}
		}

		//文件有修改，需要重新读取规则文件
		try {
			new ParseRuleFile().parse();
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * 返回0表示没有归档文件；返回1表示执行了归档文件操作
	 * @return
	 */
	private synchronized int archiveFiles(){
		Calendar cal = Calendar.getInstance();
		// Clearing the lock on the 20th re-arms archiving for the 1st of the next month, the only
		// day it can start.
		if(isArchiving && cal.get(Calendar.DAY_OF_MONTH) ==20){
			isArchiving = false;
		}
		//大于1号那么其实就是检查一次，因为锁定了不会再进行归档了
		if (isArchiving || cal.get(Calendar.DAY_OF_MONTH) > 1 ) {
			return 0;
		}
		isArchiving = true;
		logger.debug("开始归档文件");
		//dir应该是上月的目录
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		// The base directory string is concatenated directly, so it must end with a separator for
		// dir to be a subfolder; its parent is the folder scanned below.
		String dir = String.format("%s%d%02d", ResourceGlobal.getResBaseDir(), year, month);
		File dirFile = new File(dir);
		if (dirFile.exists() == false) {
			dirFile.mkdirs();
		}
		try {
			int fileNum = 0;
			long startTime = Calendar.getInstance().getTimeInMillis();
			// base dir下200511开头的文件，移动到dir目录下
			String fileNamePrefix = String.format("%d%02d", year, month);
			File[] listFiles = dirFile.getParentFile().listFiles();

			for (File file : listFiles) {
				// Only plain files whose names start with the yyyyMM prefix are moved; the new
				// month folder itself is a directory and is skipped.
				if ((!file.isDirectory()) && file.getName().indexOf(fileNamePrefix) == 0) {
					FileUtils.moveFileToDirectory(file, dirFile, true);
					fileNum++;
				}
			}
			long endTime = Calendar.getInstance().getTimeInMillis();
			logger.debug("归档文件个数：{}",fileNum);
			logger.debug("归档花费时间：{}",endTime-startTime);
			
			// 归档目录不在现有的规则里时，自动修改规则
			boolean isRuleExists = false;
			for (ResRuleBean rule : RuleCache.getRuleList()) {
				if (rule.getDir().equals(fileNamePrefix)) {
					logger.debug("规则文件不需要改");
					isRuleExists = true;
					break;
				}
			}
			if (isRuleExists == false) {
				logger.debug("修改规则文件");
				//直接将旧的JSONARRAY进行修改，添加一个，然后写回去
				JSONArray ruleArray  = JSONObject.parseArray(RuleCacheUtil.getRuleJson());
				// The appended entry is a bare string such as 201412, which ParseRule reads as a
				// one-month rule; writing also moves the file time past the read time.
				ruleArray.add(fileNamePrefix);
				FileUtils.write(new File(ResourceGlobal.getRuleFilepath()), ruleArray.toJSONString(), "UTF-8");
			}
			logger.debug("归档完成");
			return 1;
		} catch (Exception e) {
			// On failure isArchiving stays set, so the month is not retried until the lock is
			// cleared.
			e.printStackTrace();
		}
		return 0;
	}
}
