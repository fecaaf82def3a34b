package com.oblezo.api.cache;

import java.io.InputStream;

/**
 * Модуль кеширования запроса
 * 
 */
public interface RequestCacher {
	/**
	 * Читать результат из кеша
	 */
	public InputStream getInputStream();

	/**
	 * Инициализировать кеширование
	 */
	public void startCaching();

	/**
	 * Записать в кеш
	 * @param line переданные данные в виде строки
	 */
	public void write(String line);

	/**
	 * Окончание записи в кеш
	 * @param success если false, данные удаляются из кеша
	 */
	public void finishCaching(boolean success);
	
	/**
	 * Режим, в котором результат только сохраняется в кеш.
	 */
	public boolean isOnlySaveMode();
}
