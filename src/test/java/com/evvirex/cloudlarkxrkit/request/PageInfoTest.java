/*
 * Tests PageInfo.parseFromJsonString on a paged-list JSON object and PageInfo's equality. page()
 * builds that object with only pageNum and total varying.
 */
package com.evvirex.cloudlarkxrkit.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageInfoTest {
    private static String page(int pageNum, String total) {
        // Every key is present here; total is spliced in as raw JSON, so "13" yields the number
        // 13.
        return "{\"pageNum\":" + pageNum + ",\"pageSize\":10,\"size\":3,\"startRow\":1,\"endRow\":3,"
                + "\"total\":" + total + ",\"pages\":2,\"prePage\":0,\"nextPage\":2,\"isFirstPage\":true,"
                + "\"isLastPage\":false,\"hasPreviousPage\":false,\"hasNextPage\":true,\"navigatePages\":8,"
                + "\"navigatepageNums\":[1,2],\"navigateFirstPage\":1,\"navigateLastPage\":2,"
                + "\"lastPage\":2,\"firstPage\":1}";
    }

    @Test
    public void parsesAPageAndComparesAsGetAppliListDoes() {
        PageInfo info = PageInfo.parseFromJsonString(page(1, "13"));
        assertEquals(1, info.getPageNum());
        // total reads back as a string even though the JSON holds a number.
        assertEquals("13", info.getTotal());
        assertTrue(info.hasNextPage());
        assertEquals(2, info.getNavigatepageNums().length());
        assertEquals(2, info.getLastPage());

        // Pages that differ only in total are expected to be equal, while a different pageNum
        // makes them unequal.
        assertEquals(info, PageInfo.parseFromJsonString(page(1, "14")));
        assertNotEquals(info, PageInfo.parseFromJsonString(page(2, "13")));
    }

    @Test
    public void missingKeyGivesNull() {
        // Renaming the single key firstPage is expected to make the whole parse return null rather
        // than a partly filled PageInfo.
        assertNull(PageInfo.parseFromJsonString(page(1, "13").replace("\"firstPage\":1", "\"first\":1")));
    }
}
