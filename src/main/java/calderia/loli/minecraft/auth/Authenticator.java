/*
 * Contract for any sign-in method that produces an Account.
 */
package calderia.loli.minecraft.auth;

public interface Authenticator
{
	Account auth();
}
