package com.oplus.powermonitor.customlog;

/**
 * 所有的collector基类
 * 需要获取日志的类都需要实现此类。
 */
public abstract class BaseCollector {
    protected final String className = getClass().getSimpleName();
    protected Object data = createData();

    /**
     * 执行日志获取操作的方法
     */
    public abstract void startCollector();


    /**
     * 停止日志获取的操作方法
     */
    public abstract void stopCollector();

    /**
     * 获取日志收集类的名称，主要用于区分有哪些日志收集类
     *
     * @return 日志收集类名
     */
    public abstract String getCollectorName();

    /**
     * 创建任务的基本信息
     *
     * @return 任务信息
     */
    public abstract Object createData();


    /**
     * 转储日志的实现方法
     *
     * @param saveDir 日志保存到位置的绝对根路径
     * @param isZip   判断是否需要以压缩文件的形式保存日志
     */
    public abstract void backupLogs(String saveDir, boolean isZip);

    /**
     * 清除原来的日志记录
     */
    public abstract void clearHistoryLogFiles();

    /**
     * 保存待执行日志获取任务的信息
     *
     * @param data 任务信息
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 获取任务信息
     *
     * @return 获取的任务信息类
     */
    public Object getData() {
        return this.data;
    }

}
