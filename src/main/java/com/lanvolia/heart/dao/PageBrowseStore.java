/*
 * Stores, deletes and lists page-browse records through the app-wide FinalDb, using one lazily
 * created instance; a failed save is printed and swallowed.
 */
package com.lanvolia.heart.dao;

import android.util.Log;

import com.lanvolia.heart.model.TbV3PageBrowseModel;
import com.lanvolia.heart.util.MelsaviaMyApplication;

import java.util.List;

import org.aiven.framework.controller.database.FinalDb;
import org.aiven.framework.controller.database.sqlite.DbModel;

public class PageBrowseStore {

    private PageBrowseStore() {

    }

    private static PageBrowseStore instance;

    public static PageBrowseStore getInstance() {
        if (instance == null) {
            instance = new PageBrowseStore();
        }
        return instance;
    }

    private FinalDb getDb() {
        return MelsaviaMyApplication.sharedInstance().getFinalDb();
    }

    /** 保存页面浏览记录 */
    public void savePageBrowse(TbV3PageBrowseModel model) {
        try {
            getDb().save(model);
            Log.d("kmw", "保存" + model.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 通过日期删除数据
     */
    public void deletePageBrowseByDate(String date){
        // The date text is parsed as a number, so a non-numeric value throws before anything is
        // deleted; for non-null values, SQLite's is compares like =.
        String where = "date is "+Long.parseLong(date) ;
        getDb().deleteByWhere(TbV3PageBrowseModel.class, where);
    }

    /**
     * 查询所有数据
     * @return
     */
    public List<DbModel> queryAllPageBrowseSql(){
        // Returns the table's raw rows, or null when the framework returns no list.
        List<DbModel> listTmp = null;
            String sql = "select * from tb_v3_page_browse_data;";
            listTmp=getDb().findDbModelListBySQL(sql);
            if(listTmp!=null) {
                return  listTmp;
            }
        return null;
    }

    public List findAllPageBrowse(){
        // Returns the same table as model objects instead of DbModel rows.
        return getDb().findAll(TbV3PageBrowseModel.class);
    }

}
