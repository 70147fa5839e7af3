/*
 * Holds shared constants: one directory path under the device's external storage, one service name
 * string, and a set of int constants. Several names share a value (goto_ and O are both 1, byte_
 * is 2 like nothing else), so code that compares against these constants cannot tell equal-valued
 * names apart. No member here has behaviour of its own.
 */
package com.baidu.location;

import android.os.Environment;

interface an
{
	/**
	 * Evaluated once, when the interface's constants are first initialized, so a later change of
	 * the external storage location is not reflected here.
	 */
	String L = Environment.getExternalStorageDirectory().getPath()
			+ "/baidu/tempdata";
	
	String l_2 = "baidu_location_service";
    
	int b = 12;  
	
	int k = 31;
  
	int v = 63; 
	
	int x_2 = 62;
    
	int char_ = 208;
	
	int long_ = 43;  
  
	int m_2 = 206; 
	
	int f_2 = 204;
	
	int s_5 = 27;
	
	int d_2 = 202;
	
	int e = 24;
	
	int w = 201; 
	
	int j = 110;        
	
	int t_2 = 15; 
	
	int else_ = 92;         
	
	int M = 207;         
	
	int N = 21;
	
	int q_2 = 28;
	
	int byte_ = 2;      

	int new_ = 203;      
	
	int S = 205;
	
	int C = 56;

	int P = 61;      
	
	int Q = 64;
	
	int y_2 = 91;

	int p_2 = 57;  
	
	int H = 13;
	
	int K = 65; 
	
	int i_2 = 52;
	
	int D = 54;
	
	int E = 55;
	
	int n_2 = 3;  
	
	int g_2 = 0;
	
	int A = 41;
	
	int F = 51;
	
	int z_2 = 71;
	
	int c_2 = 14;
	
	int h_2 = 42;
	
	int T = 11;
	
	int void_ = 26;
	
	int G = 53;
	
	int case_ = 111;
	
	int r_2 = 23;
	
	int u_2 = 4;
	
	int goto_ = 1;    
	
	int o_2 = 101;
	
	int try_ = 25;     
	
	int B = 81;        
	
	int O = 1;           
	
	int J = 22;   
	
	int R = 2048;      
	
	int I = 12000;        
    
}
