-- Changes the live rows after learning, so the simulated answers can be told apart.
UPDATE EMP SET NAME = UPPER(NAME);
DELETE FROM DEPT;
