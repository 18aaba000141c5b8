/*
 * The pass characters shuffle a 0–255 table, which then yields one keystream value per text
 * character to XOR with it, so Decrypt just reruns Encrypt.
 */
package id.go.garledor.simas.utils;

public class RC4 {
	
	public static String Encrypt(String pass, String text){
		StringBuilder result 	= new StringBuilder();
		int[] key 				= new int[256];
		
		for(int i=0; i<256; i++)
			key[i] = i;
		
		int t1 = 0;
		int t2 = 0;
		
		for(int i=0; i<256; i++){
			// An empty pass throws ArithmeticException here.
			t1 	   = (t1 + key[i] + pass.charAt(i % pass.length())) % 256;
			int t  = key[i];
			key[i] = key[t1];
			key[t1]= t;
			
		}
		
		t1 		  = 0;
		t2 		  = 0;
		
		for(int i=0; i<text.length(); i++){
			t1 	   = (t1+1) % 256;
			t2 	   = (t2 + key[t1]) % 256;
			int t  = key[t1];
			key[t1]= key[t2];
			key[t2]= t;
			
			result.append((char)(text.charAt(i) ^ key[(key[t1] + key[t2]) % 256]));
		}

		return result.toString();
	}
	
	public static String Decrypt(String pass, String text){
		return Encrypt(pass, text);
	}
}
