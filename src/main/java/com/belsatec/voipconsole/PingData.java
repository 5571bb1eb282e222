/*
 * Holds one location's ping times and orders results by the column chosen in
 * PingTestActivity.sortOrder.
 */
package com.belsatec.voipconsole;

public class PingData implements Comparable<PingData>{
		
		public String name;		
		public int minimum;  
		public int maximum;
		public int average;
		
		public PingData(){
			
			// 99999 marks a value with no result
			name = "";			
			minimum = 99999;  
			maximum = 99999;
			average = 99999;
		}
		
		public int compareTo(PingData lhs){	
			
			int a = 99999;
			int b = a;
			
			switch (PingTestActivity.sortOrder){
				
				case 1:
					a = minimum;
					b = lhs.minimum;
					break;
					
				case 2:
					a = maximum;
					b = lhs.maximum;
					break;
					
				case 3:
					a = average;
					b = lhs.average;
					break;
					
				default:
					return 0;
			}			
			
			// Two entries without results fall back to name order; sortOrder values other than 1
			// to 3 make all entries equal.
			if ((a >= 99999) &&(b >= 99999)){
				
				return name.compareTo(lhs.name);
			}				
			
			return Integer.valueOf(a).compareTo(Integer.valueOf(b));
		}
	}
