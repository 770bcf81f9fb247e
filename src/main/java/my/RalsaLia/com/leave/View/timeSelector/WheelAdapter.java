package my.RalsaLia.com.leave.View.timeSelector;

/**
 * 滚轮适配器接口
 */
public interface WheelAdapter {
	/**
	 * Gets items count
	 * @return
	 * 		the count
	 */
	public int getItemsCount();
	
	/**
	 * Gets a wheel item by index.
	 * @param index
	 * 		the item index
	 * @return
	 * 		the wheel item text or null
	 */
	public String getItem(int index);
	
	/**
	 * Gets name maximum length
	 * @return
	 * 		the maximum length
	 */
	public int getMaximumLength();
}
