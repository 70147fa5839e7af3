/*
 * Holds the fields of one UDP packet in memory: an id, an option byte, the index, p_size and
 * p_index integers, and the payload bytes. It also provides getters, setters and two console dump
 * methods. The payload array is stored and returned by reference, so a change made through either
 * side is shared.
 */
package com.ralrenia.sak.socket;

import java.io.UnsupportedEncodingException;

public class SakIMUdpBean
{

    /**
     * The constructor without an id argument leaves this at 0.
     */
    private long id;

    private byte option;
    private int index;
    private int p_size;
    private int p_index;

    private byte[] data;

    /**
     * Creates a bean with id 0.
     */
    public SakIMUdpBean(byte option, int index, int p_size, int p_index, byte[] data)
    {
        super();
        id = 0;
        this.option = option;
        this.index = index;
        this.p_size = p_size;
        this.p_index = p_index;
        this.data = data;
    }

    /**
     * Creates a bean with the given id.
     */
    public SakIMUdpBean(long id, byte option, int index, int p_size, int p_index, byte[] data)
    {
        super();
        this.id = id;
        this.option = option;
        this.index = index;
        this.p_size = p_size;
        this.p_index = p_index;
        this.data = data;
    }

    /**
     * Prints the payload twice, first as signed byte values and then decoded as UTF-8; showb
     * prints the same lines without the text form.
     */
    public void show() throws UnsupportedEncodingException
    {
        System.out.println("option: " + option);
        System.out.println("index: " + index);
        System.out.println("p_size: " + p_size);
        System.out.println("p_index: " + p_index);
        System.out.println("datab: " + showBytes(data));
        System.out.println("datas: " + new String(data, "UTF-8"));
    }

    public void showb() throws UnsupportedEncodingException
    {
        System.out.println("option: " + option);
        System.out.println("index: " + index);
        System.out.println("p_size: " + p_size);
        System.out.println("p_index: " + p_index);
        System.out.println("datab: " + showBytes(data));
    }

    /**
     * Joins the bytes as signed decimals; for example, {1, -2, 3} gives "[1,-2,3]" and an empty
     * array gives "[]".
     */
    private String showBytes(byte[] b)
    {
        String res = "[";
        for (int i = 0; i < b.length; i++)
        {
            if (i != 0)
            {
                res += ",";
            }
            res += b[i];
        }
        res += "]";
        return res;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public byte getOption()
    {
        return option;
    }

    public void setOption(byte option)
    {
        this.option = option;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public int getP_size()
    {
        return p_size;
    }

    public void setP_size(int p_size)
    {
        this.p_size = p_size;
    }

    public int getP_index()
    {
        return p_index;
    }

    public void setP_index(int p_index)
    {
        this.p_index = p_index;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

}
