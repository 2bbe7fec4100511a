/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: only imported by the
 * read page, so it holds nothing.
 */
package com.hc.basiclibrary.viewBasic.manage;

public class BasFragmentManage {
}
