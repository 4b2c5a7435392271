-- The application's statements; a trailing parameter comment binds the "?" of the statement before it.
SELECT * FROM EMP WHERE DEPT = 10 ORDER BY ID;
SELECT NAME, SALARY FROM EMP WHERE ID = ?; -- params: 2
SELECT e.NAME, d.NAME FROM EMP e JOIN DEPT d ON e.DEPT = d.ID ORDER BY e.NAME;
UPDATE EMP SET SALARY = SALARY + 100 WHERE DEPT = ?; -- params: 20
CALL CALC(?, ?, ?); -- params: 2 | INOUT VARCHAR x | OUT DECIMAL
